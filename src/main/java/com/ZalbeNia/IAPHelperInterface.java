/*
 * Connects Unity game code to an in-app billing helper through one static instance. Create builds
 * that instance around an activity and a key, IAPInit starts billing setup, IAPQueryProducts
 * records the product list and fetches prices, and IAPBuy launches a purchase flow. The host
 * activity must pass its results to onActivityResult so a purchase can finish. Every outcome goes
 * back to Unity through UnitySendMessage, sent to the object named by CallbackHandlerName using
 * one of the method-name constants. Create must run before IAPInit, IAPQueryProducts and IAPBuy,
 * because they use IAPHelper directly.
 */
package com.ZalbeNia;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;
import com.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelperInterface 
{
	public final static String LOG_TAG = "IAPHelperInterface"; 
	
	public UnityPlayer player;
	public IabHelper iabHelper;
	/**
	 * Replaced by each non-empty product query and read after the inventory query to find
	 * consumables that are still owned.
	 */
	public List<IAPPurchaseItem> purchaseItems;
	public Inventory inventory;
	
	/**
	 * Set by IAPBuy and cleared in its purchase callback, so only one purchase is tracked at a
	 * time; a second IAPBuy before the callback overwrites it.
	 */
	public IAPPurchaseItem currentPurchase;
	public Activity activity;
	
	/**
	 * These values come from the "Type" field of the JSON that Unity sends; only TYPE_CONSUMABLE
	 * changes behaviour here, since those items are consumed.
	 */
	public final static int TYPE_CONSUMABLE = 0;
	public final static int TYPE_NONCONSUMABLE = 1;
	public final static int TYPE_SUBSCRIPTION = 2;
	
	public final static String OnInitSuccessMethodName = "OnInitSuccess";
	public final static String OnInitFailedMethodName = "OnInitFailed";
	
	public final static String OnQueryProductSuccessMethodName = "OnQueryProductSuccess";
	public final static String OnQueryProductsFailedMethodName = "OnQueryProductsFailed";
	
	public final static String OnPurchaseSuccessMethodName = "OnPurchaseSuccess";
	public final static String OnPurchaseFailedMethodName = "OnPurchaseFailed";
	public final static String OnPurchaseCancelledMethodName = "OnPurchaseCancelled";
	
	/**
	 * Passed to launchPurchaseFlow as the request code, so the first buy uses 1 and the second
	 * uses 2.
	 */
	public int purchaseCounter = 0;
	
	public static boolean EnableLogging = true;
	
	public static void Log(String message)
	{
		if (EnableLogging)
		{
			Log.d(LOG_TAG, message);
		}
	}
	
	public static void SendMessageWithLog(String gameObjectName, String methodName, String parameter)
	{
		Log("Callback name: " + gameObjectName + "\nFunction: " + methodName + "\nArguments: " + parameter);
		UnityPlayer.UnitySendMessage(gameObjectName, methodName, parameter);
	}
	
	public static IAPHelperInterface IAPHelper;

	public IAPHelperInterface()
	{
		purchaseItems = new ArrayList<IAPPurchaseItem>();
	}

	/**
	 * Read each time a message is sent, so a new name also applies to callbacks of requests
	 * already in flight.
	 */
	public static String CallbackHandlerName = "IAPHelper";

	/**
	 * Replaces any earlier instance, which starts with an empty purchaseItems, no inventory and no
	 * current purchase.
	 */
	public static void Create(Activity context, String key, UnityPlayer player) 
	{
		IAPHelper = new IAPHelperInterface();
		IAPHelper.iabHelper = new IabHelper(context, key);
		IAPHelper.activity = context;
		IAPHelper.player = player;
	}

	public static void Destroy() 
	{
		if (IAPHelper != null && IAPHelper.iabHelper != null) 
		{
			IAPHelper.iabHelper.dispose();
			// With iabHelper null, a pending inventory callback returns early, and
			// onActivityResult reports results as handled.
			IAPHelper.iabHelper = null;
		}
	}
	
	public static void IAPInit()
	{
		Log("IAPInit");
		IAPHelper.iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					String responseMessage = "Problem setting up In-app Billing: " + result;
					Log(responseMessage);
					SendMessageWithLog(CallbackHandlerName, OnInitFailedMethodName, responseMessage);
				}
				else
				{
					SendMessageWithLog(CallbackHandlerName, OnInitSuccessMethodName, "");
				}
			}
		});
	}
	
	public static void SetCallbackHandlerName(String handlerName)
	{
		CallbackHandlerName = handlerName;
	}
	
	public static void IAPQueryProducts(final String productsJson)
	{
		// Expects a JSON array such as [{"ID":"gems","Type":0}]; parsing and the query start both
		// run on the UI thread.
		IAPHelper.activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				JSONArray jsonArray;
				JSONObject jsonObject;
				
				final List<String> skulist = new ArrayList<String>();
		
				try 
				{
					jsonArray = new JSONArray(productsJson);
					if (jsonArray.length() == 0)
					{
						String responseMessage = "Array length is empty. Cant query for objects";
						Log(responseMessage);
						SendMessageWithLog(CallbackHandlerName, OnQueryProductsFailedMethodName, responseMessage);
						return;
					}
					
					// Cleared only after the empty check, so an empty array keeps the previous
					// list and reports OnQueryProductsFailed.
					IAPHelper.purchaseItems.clear();
					for (int i = 0; i < jsonArray.length(); i++)
					{
						jsonObject = jsonArray.getJSONObject(i);
							
						IAPPurchaseItem tempObject = new IAPPurchaseItem();
							
						tempObject.ID = jsonObject.getString("ID");		
						tempObject.Type = jsonObject.getInt("Type");
							
						IAPHelper.purchaseItems.add(tempObject);
						skulist.add(jsonObject.getString("ID"));
					}
				} 
				catch (JSONException e) 
				{
					// No Unity callback is sent here; purchaseItems keeps any items parsed before
					// the bad one, for example two of three when the third lacks "Type".
					Log("IAPQueryProducts Json Exception");
					return;
				}
				
				IAPHelper.iabHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() 
				{

					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) 
					{
						if (IAPHelper.iabHelper == null) return;
						
						if (result.isFailure()) 
						{
							Log("Failed to query inventory: " + result);
							SendMessageWithLog(CallbackHandlerName, OnQueryProductsFailedMethodName, "Failed to query inventory: " + result);
							return;
						} 
						else 
						{
							IAPHelper.inventory = inv;
							
							// Sends one OnQueryProductSuccess message for each requested ID, with
							// a payload like {"ID":..,"Price":..,"CurrencyCode":..}.
							for(int index = 0, count = skulist.size();index < count;index++)
							{
								SkuDetails detail = IAPHelper.inventory.getSkuDetails(skulist.get(index));
								
								JSONObject jsonObject = new JSONObject();
								try 
								{
									// If a put fails, the exception is ignored and the message
									// still goes out with only the fields added before the
									// failure.
									jsonObject.put("ID", detail.getSku());
									jsonObject.put("Price", detail.getPriceAmount());
									jsonObject.put("CurrencyCode", detail.getPriceCurrencyCode());
								} 
								catch (JSONException e1) 
								{
								}			
								
								SendMessageWithLog(CallbackHandlerName, OnQueryProductSuccessMethodName, jsonObject.toString());
							}
							
							// Consume consumables still owned from earlier purchases
							for(int index = 0;index < IAPHelper.purchaseItems.size();index++)
							{
								IAPPurchaseItem item = IAPHelper.purchaseItems.get(index);
								// A consumable that the fresh inventory still shows as owned is
								// consumed again, so it can be bought again; non-consumables and
								// subscriptions stay owned.
								if (item.Type == TYPE_CONSUMABLE && inv.hasPurchase(item.ID))
								{
									IAPHelper.iabHelper.consumeAsync(inv.getPurchase(item.ID), mConsumeFinishedListener);
								}
							}
						}
					}
				
				});
			}
		});			
	}
	
	/**
	 * Shared by both consume paths; it only logs the result and sends Unity nothing, using an
	 * empty ID when there is no purchase.
	 */
	public static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			String skuID = "";
			if (purchase != null && !TextUtils.isEmpty(purchase.getSku()))
			{
				skuID = purchase.getSku();
			}	
			
			Log("Consume for item : " + skuID + " was " + result.isSuccess());
		}
	};
	
	/**
	 * Expects {"ID":..,"Type":..}; on a parse error it returns without telling Unity, and the
	 * counter is not incremented.
	 */
	public static void IAPBuy(String itemJson)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(itemJson);
			
			IAPHelper.currentPurchase = new IAPPurchaseItem();
			IAPHelper.currentPurchase.ID = jsonObject.getString("ID");
			IAPHelper.currentPurchase.Type = jsonObject.getInt("Type");
			IAPHelper.purchaseCounter++;
		}
		catch (JSONException e) 
		{
			Log("InAppBuy Json Exception");
			return;
		}
		
		Log("Launching " + IAPHelper.purchaseCounter + ". purchase: " + IAPHelper.currentPurchase.ID);
		IAPHelper.iabHelper.launchPurchaseFlow(IAPHelper.activity, IAPHelper.currentPurchase.ID, IAPHelper.purchaseCounter, new IabHelper.OnIabPurchaseFinishedListener()
		{
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				String skuID = "";
				if (purchase != null && !TextUtils.isEmpty(purchase.getSku()))
				{
					skuID = purchase.getSku();
				}	
				Log("onIabPurchaseFinished: currentId: " + IAPHelper.currentPurchase.ID + ", from purchase: " + skuID);
				if (result.isFailure()) 
				{
					// A user cancel and other failures both send skuID, which is empty when no
					// Purchase came back.
					if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
					{
						Log("USER CANCELED");
						SendMessageWithLog(CallbackHandlerName, OnPurchaseCancelledMethodName, skuID);
					}
					else
					{
						Log("Error purchasing: " + result);
						SendMessageWithLog(CallbackHandlerName, OnPurchaseFailedMethodName, skuID);
					}					
					
					IAPHelper.currentPurchase = null;
					return;
				}
				else 
				{
					// A success for a different SKU is reported as OnPurchaseFailed with a text
					// message instead of the SKU, and nothing is consumed.
					if (!IAPHelper.currentPurchase.ID.equals(skuID)) 
					{
						SendMessageWithLog(CallbackHandlerName, OnPurchaseFailedMethodName, "Invalid sku! Expected: " + IAPHelper.currentPurchase.ID + ", got: " + skuID);
					}
					else
					{
						SendMessageWithLog(CallbackHandlerName, OnPurchaseSuccessMethodName, skuID);
						// Unity hears of the success before the consume finishes; the consume
						// result is only logged.
						if (IAPHelper.currentPurchase.Type == TYPE_CONSUMABLE)
						{
							IAPHelper.iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
							Log("Starting consume for item: " + skuID);
						}
					}
					IAPHelper.currentPurchase = null;
				} 
			}
		});
	}
	
	/**
	 * Returns true when there is no helper, so the host treats the result as handled; otherwise it
	 * returns whether the helper handled it, leaving unrelated results to the host.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
		if (IAPHelper == null || IAPHelper.iabHelper == null || IAPHelper.iabHelper.handleActivityResult(requestCode, resultCode, data))
		{
			Log("onActivityResult handled by IABUtil.");
			return true;
		}
		else
		{
			return false;
		}
	}
}
