package com.ZalbeNia;

/**
 * Plain holder for a product entry. Type takes one of the TYPE_* values from IAPHelperInterface.
 */
public class IAPPurchaseItem 
{
	public String ID;
	/**
	 * Never set. Prices go to Unity directly from SkuDetails.
	 */
	public float Price;
	public int Type;
	
	public IAPPurchaseItem()
	{
		
	}
}
