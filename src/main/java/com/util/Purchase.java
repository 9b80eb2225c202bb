package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it in its purchase data JSON.
 */
public class Purchase
{
	String mSku;
	String mToken;

	public Purchase(String json) throws JSONException
	{
		// optString turns a missing field into ""; only malformed JSON throws.
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}
}
