/*
 * Parses one product's details JSON into SKU, formatted price, price in micros and currency code;
 * absent keys give empty strings or 0, not errors.
 */
package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the billing service reports it in its details JSON.
 */
public class SkuDetails
{
	String mSku;
	String mPrice;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public double getPriceAmount()
	{
		// Micros are millionths of the currency unit: 1990000 gives 1.99.
		return mPriceAmountMicros / 1000000.0;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}
}
