/*
 * Drives IAPHelperInterface through Robolectric against BillingServiceStandIn and checks the
 * messages it sends to Unity as UnityPlayer records them. Each test starts bound to a store
 * selling gems and no_ads, with init done and its message discarded; posted callbacks run only
 * inside sent(), so each assertion sees everything queued until then.
 */
package com.ZalbeNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperInterfaceTest
{
	static final String GEMS = "{\"ID\":\"gems\",\"Type\":0}";
	Activity activity;
	BillingServiceStandIn store;

	@Before
	public void setUp() throws Exception
	{
		UnityPlayer.messages.clear();
		IAPHelperInterface.CallbackHandlerName = "IAPHelper";
		activity = Robolectric.setupActivity(Activity.class);
		store = new BillingServiceStandIn(activity);
		store.addProduct("gems", "$1.99", 1990000, "USD");
		store.addProduct("no_ads", "4,49 EUR", 4490000, "EUR");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(null, store);
		IAPHelperInterface.Create(activity, "key", null);
		IAPHelperInterface.IAPInit();
		sent();
	}

	List<String> sent()
	{
		// Idling the main looper runs the callbacks IabHelper posts to a Handler; without it query
		// and consume results would never be sent.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>(UnityPlayer.messages);
		UnityPlayer.messages.clear();
		return messages;
	}

	String held() throws Exception
	{
		return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").toString();
	}

	boolean answer() throws Exception
	{
		ActivityResult answer = store.purchaseScreen();
		// Passes IAPHelper.purchaseCounter as the request code, which these tests expect to match
		// the running flow.
		return IAPHelperInterface.onActivityResult(IAPHelperInterface.IAPHelper.purchaseCounter, answer.getResultCode(), answer.getResultData());
	}

	@Test
	public void initReportsSetupToTheNamedHandler()
	{
		IAPHelperInterface.SetCallbackHandlerName("Shop");
		IAPHelperInterface.IAPInit();
		assertEquals(Arrays.asList("Shop.OnInitSuccess()"), sent());
		// With the bind action unbindable, bindService returns false and IabHelper reports code 3
		// within startSetup.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		IAPHelperInterface.Create(activity, "key", null);
		IAPHelperInterface.IAPInit();
		assertTrue(sent().get(0).startsWith("Shop.OnInitFailed(Problem setting up In-app Billing:"));
	}

	@Test
	public void queryReportsPricesAndConsumesHeldConsumables() throws Exception
	{
		store.setPaid(true);
		for (String sku : new String[] {"gems", "no_ads"})
		{
			store.getBuyIntent(3, "", sku, "inapp", "");
			// Each pass puts a paid purchase straight into the store, as if bought earlier.
			store.purchaseScreen();
		}
		IAPHelperInterface.IAPQueryProducts("[" + GEMS + ",{\"ID\":\"no_ads\",\"Type\":1}]");
		// Prices read 1.99 and 4.49 though the listing says 4,49 EUR, matching the micros amounts
		// rather than the formatted strings.
		assertEquals(Arrays.asList("IAPHelper.OnQueryProductSuccess({\"ID\":\"gems\",\"Price\":1.99,\"CurrencyCode\":\"USD\"})", "IAPHelper.OnQueryProductSuccess({\"ID\":\"no_ads\",\"Price\":4.49,\"CurrencyCode\":\"EUR\"})"), sent());
		// Type 0 gems is consumed by the query; Type 1 no_ads is kept.
		assertFalse(held().contains("gems"));
		assertTrue(held().contains("no_ads"));
		IAPHelperInterface.IAPQueryProducts("[]");
		assertTrue(sent().get(0).startsWith("IAPHelper.OnQueryProductsFailed("));
		IAPHelperInterface.IAPQueryProducts("[{");
		assertEquals(0, sent().size());
	}

	@Test
	public void buyEndsInSuccessCancelOrFailure() throws Exception
	{
		IAPHelperInterface.IAPBuy(GEMS);
		assertFalse(IAPHelperInterface.onActivityResult(99, Activity.RESULT_OK, null));
		// The store is not yet paid, so this screen answers cancelled.
		assertTrue(answer());
		store.setPaid(true);
		IAPHelperInterface.IAPBuy(GEMS);
		answer();
		IAPHelperInterface.IAPBuy("{\"ID\":\"no_ads\",\"Type\":1}");
		answer();
		IAPHelperInterface.IAPBuy("{\"ID\":\"coins\",\"Type\":0}");
		IAPHelperInterface.IAPBuy(GEMS);
		// Asking the store directly for no_ads moves its screen to that SKU, so the gems flow
		// receives a no_ads purchase and fails on the mismatch.
		store.getBuyIntent(3, "", "no_ads", "inapp", "");
		answer();
		IAPHelperInterface.IAPBuy("{");
		assertEquals(Arrays.asList("IAPHelper.OnPurchaseCancelled()", "IAPHelper.OnPurchaseSuccess(gems)", "IAPHelper.OnPurchaseSuccess(no_ads)", "IAPHelper.OnPurchaseFailed()", "IAPHelper.OnPurchaseFailed(Invalid sku! Expected: gems, got: no_ads)"), sent());
		// Two no_ads purchases stay held, the bought one and the mismatched one, so splitting on
		// the SKU gives three pieces.
		assertEquals(3, held().split("no_ads").length);
		assertFalse(held().contains("gems"));
	}

	@Test
	public void destroyUnbindsAndDropsAnswersUnderWay()
	{
		IAPHelperInterface.IAPQueryProducts("[" + GEMS + "]");
		IAPHelperInterface.Destroy();
		// Destroy comes before the looper idles, so the query result posted earlier is never sent.
		assertEquals(0, sent().size());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertTrue(IAPHelperInterface.onActivityResult(1, Activity.RESULT_OK, null));
	}
}
