/*
 * Serves details and purchases from in-memory maps the tests fill, holding each paid screen answer
 * as a purchase keyed by its token.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's billing service, not a rebuild of it: it sells from a catalog that
 * its caller fills, holds the purchases its purchase screen made, and that screen answers
 * unpaid unless a test's own call has set it paid.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	Context mContext;
	Map<String, String> mCatalog = new LinkedHashMap<String, String>();
	Map<String, String> mPurchases = new LinkedHashMap<String, String>();
	String mScreenSku;
	boolean mPaid;

	public BillingServiceStandIn(Context context)
	{
		mContext = context;
	}

	public void addProduct(String sku, String price, long priceAmountMicros, String currencyCode) throws JSONException
	{
		mCatalog.put(sku, new JSONObject().put("productId", sku).put("price", price).put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode).toString());
	}

	public void setPaid(boolean paid)
	{
		mPaid = paid;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (mCatalog.containsKey(sku))
			{
				details.add(mCatalog.get(sku));
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mCatalog.containsKey(sku))
		{
			return answer(4);
		}
		mScreenSku = sku;
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = answer(0);
		// Unlike the store's service, this answer has no INAPP_PURCHASE_ITEM_LIST or
		// INAPP_DATA_SIGNATURE_LIST and never a continuation token.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchases.values()));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return mPurchases.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * The purchase screen's answer to the last buy intent.
	 */
	public ActivityResult purchaseScreen() throws JSONException
	{
		Intent data = new Intent();
		if (!mPaid)
		{
			return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("productId", mScreenSku).put("purchaseToken", token).toString();
		mPurchases.put(token, json);
		return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json));
	}

	static Bundle answer(int response)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}
}
