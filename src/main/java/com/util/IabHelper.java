/*
 * Wraps the store's bound billing service for in-app products: startSetup binds it and reports
 * whether API 3 billing works, after which queryInventoryAsync, consumeAsync and
 * launchPurchaseFlow call it directly on the calling thread. The first two post only their
 * listener call to a Handler, while a purchase's answer arrives later through
 * handleActivityResult, which the activity must forward. The service reference, the pending
 * purchase listener and its request code are the state shared between calls.
 */
package com.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's billing service, API 3, for in-app products. The Async calls answer
 * through a Handler of the calling thread, which needs a Looper.
 */
public class IabHelper
{
	/**
	 * Codes the helper makes up itself are negative, so they never clash with the service's own
	 * response codes, of which 0 is success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Binding and unbinding both go through this application context, so dispose unbinds
		// through the same context that bound.
		mContext = ctx.getApplicationContext();
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// mService is set only when this connection arrives, so every later call needs setup to
		// have reported success first; before that mService is null and they throw
		// NullPointerException.
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			// Clearing the connection keeps dispose from unbinding one that was never bound; the
			// listener then hears code 3 before startSetup returns.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing unavailable"));
		}
	}

	public void dispose()
	{
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = new Inventory();
		int response;
		try
		{
			String packageName = mContext.getPackageName();
			Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			response = owned.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
				{
					Purchase purchase = new Purchase(data);
					// Purchases are keyed by SKU, so a second purchase of one SKU replaces the
					// first.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				if (querySkuDetails)
				{
					Bundle query = new Bundle();
					// moreSkus must not be null when details are asked for, as the ArrayList copy
					// would throw.
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
					Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
					// The details code replaces the purchases code, so a failed details query
					// fails the whole result while the owned purchases stay in inv.
					response = details.getInt(RESPONSE_CODE);
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						for (String data : details.getStringArrayList("DETAILS_LIST"))
						{
							SkuDetails detail = new SkuDetails(data);
							inv.mSkuMap.put(detail.getSku(), detail);
						}
					}
				}
			}
		}
		catch (RemoteException | JSONException e)
		{
			// Any remote or JSON failure becomes -1002, and inv keeps whatever was parsed before
			// it.
			response = IABHELPER_BAD_RESPONSE;
		}
		final IabResult result = new IabResult(response, "Inventory query");
		// The listener runs on this thread's Looper after the current message ends, never inside
		// this call.
		new Handler().post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		int response;
		try
		{
			response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		}
		catch (RemoteException e)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
		new Handler().post(new Runnable()
		{
			public void run()
			{
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buy.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			// These are stored only once the screen has started, so a failed launch is answered at
			// once and leaves any earlier pending state as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
		}
		catch (RemoteException | SendIntentException e)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Unable to buy item"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mRequestCode)
		{
			return false;
		}
		// Cleared before the call, so a repeated result for the same request code returns false.
		mPurchaseListener = null;
		// Without usable data the outcome is -1005 for RESULT_CANCELED and -1002 for anything
		// else, including RESULT_OK with null data.
		int response = resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try
			{
				// Missing purchase data becomes an empty string, which JSONObject rejects, so the
				// result turns to -1002 with no purchase.
				purchase = response == BILLING_RESPONSE_RESULT_OK ? new Purchase(purchaseData == null ? "" : purchaseData) : null;
			}
			catch (JSONException e)
			{
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished"), purchase);
		return true;
	}
}
