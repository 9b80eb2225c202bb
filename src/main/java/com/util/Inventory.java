package com.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases from one inventory query, by SKU.
 */
public class Inventory
{
	/**
	 * Keyed by SKU; a SKU the query didn't return gives null or false.
	 */
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
