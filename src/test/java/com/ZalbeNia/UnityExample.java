/*
 * Plays one session as a game would against BillingServiceStandIn: init, a query of gems and
 * no_ads, a gems purchase and Destroy, each message for Unity printed by UnityPlayer. The store is
 * never set paid, so the purchase screen answers cancelled; nothing is asserted.
 */
package com.ZalbeNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does a Unity game's part; what Unity would receive prints a line a message.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		BillingServiceStandIn store = new BillingServiceStandIn(activity);
		store.addProduct("gems", "$1.99", 1990000, "USD");
		store.addProduct("no_ads", "4,49 EUR", 4490000, "EUR");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(null, store);

		IAPHelperInterface.Create(activity, "key", null);
		IAPHelperInterface.IAPInit();
		shadowOf(Looper.getMainLooper()).idle();
		IAPHelperInterface.IAPQueryProducts("[{\"ID\":\"gems\",\"Type\":0},{\"ID\":\"no_ads\",\"Type\":1}]");
		shadowOf(Looper.getMainLooper()).idle();
		IAPHelperInterface.IAPBuy("{\"ID\":\"gems\",\"Type\":0}");
		ActivityResult answer = store.purchaseScreen();
		// The request code is read back from the intent sender Robolectric recorded, so it matches
		// whatever code the flow used.
		IAPHelperInterface.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
		IAPHelperInterface.Destroy();
	}
}
