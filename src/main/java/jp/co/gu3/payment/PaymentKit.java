/*
 * Drives in-app billing through an IabHelper held in a static field. init sets the helper up
 * asynchronously, and queryInventory loads product details and existing purchases. startPayment
 * launches a purchase either directly through launchPurchaseFlow or via InAppBillingActivity, and
 * consumeProduct consumes a stored purchase. Unconsumed purchases live in orderedPurchases, keyed
 * by order id; inventory queries, successful purchases and Delegate.onPurchaseSucceeded fill it,
 * and onConsumeFinished empties it. isProcessing blocks a second purchase flow while one runs, and
 * isResumeBlock stops resumePayment from redelivering a purchase that was just reported; results
 * and failures go back through Delegate.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billing.util.IabHelper;
import com.android.billing.util.IabResult;
import com.android.billing.util.Inventory;
import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

public class PaymentKit {

	public enum LaunchMode {
		LAUNCH_NEW_ACTIVITY, // start new activity when start purchase request.
		LAUNCH_MAIN_ACTIVITY, // make use of main activity when start purchase request.
	}

	/**
	 * Set only when a setup succeeds and cleared by dispose; several entry points return early
	 * while it is null. Because the field shares its name with its type, IabHelper.method(...)
	 * calls in this class resolve to this field's instance.
	 */
	public static IabHelper IabHelper = null;

	static final Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");

	static LaunchMode launchMode = LaunchMode.LAUNCH_NEW_ACTIVITY;

	/**
	 * Set when a purchase flow is launched and cleared by unlock, init or a launch failure; while
	 * it is true, launchPurchaseFlow refuses new flows and resumePayment redelivers nothing.
	 */
	protected static boolean isProcessing = false;
	/**
	 * Set after a successful purchase so the next resumePayment skips redelivery; cleared by
	 * resumePayment itself, consumeProduct, unlock and init.
	 */
	protected static boolean isResumeBlock = false;

	public static void setLaunchMode(LaunchMode launchMode) {
		PaymentKit.launchMode = launchMode;
	}

	public static Activity getCurrentActivity() {
		return Ggx.getCurrentActivity();
	}

	public static void initWithResourceId(String resourceId) {
		// resourceId must have the form type/name: "string/billing_key" gives p[0]="string" and
		// p[1]="billing_key" for getIdentifier, and an id with no slash throws
		// ArrayIndexOutOfBoundsException.
		String p[] = resourceId.split("/");
		String encodedPublicKey = getCurrentActivity().getString(
				getCurrentActivity().getResources().getIdentifier(p[1], p[0],
						getCurrentActivity().getPackageName()));
		init(encodedPublicKey);
	}

	public static void init(String encodedPublicKey) {
		isProcessing = false;
		isResumeBlock = false;
		SendLogKit.addTagSetting("paymentkit.**");
		// The new helper stays local until setup reports success, so callers keep seeing the old
		// field value while setup runs.
		final IabHelper helper = new IabHelper(getCurrentActivity(), encodedPublicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				// Any previous helper is disposed when the new setup completes, whatever its
				// outcome, so after a failed re-init the field is null.
				if (IabHelper != null) {
					IabHelper.dispose();
					IabHelper = null;
				}
				if (result.isSuccess()) {
					SendLogKit.postLog("Success", "paymentkit.payment.java.init", SendLogKit.LL_INFO);
					IabHelper = helper;
					Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_SUCCEEDED);
				}
				else {
					SendLogKit.postLog("Failed", "paymentkit.payment.java.init", SendLogKit.LL_ERROR);
					Delegate.onCallbackMessage(result.getMessage(), DelegateType.SETUP_FAILED);
				}
			}
		});
	}

	public static void dispose() {
		if (IabHelper != null) {
			IabHelper.dispose();
			IabHelper = null;
			SendLogKit.postLog("result", "dispose", "paymentkit.payment.java.dispose", SendLogKit.LL_INFO);
		}
	}

	public static void queryInventory(String[] idArray) {
		if (IabHelper == null) {
			SendLogKit.postLog("error", "IabHelper is null", "paymentkit.payment.java.queryInventory", SendLogKit.LL_ERROR);
			Delegate.onCallbackMessage("", DelegateType.QUERY_INVENTORY_FAILED);
			return;
		}
		final List<String> skuList = new ArrayList<String>();
		Collections.addAll(skuList, idArray);

		// The async query starts on the current activity's UI thread, and its results arrive in
		// onQueryInventoryFinished. An exception thrown while starting it is reported as
		// QUERY_INVENTORY_FAILED with the exception message.
		getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					IabHelper.queryInventoryAsync(true, skuList, onQueryInventoryFinished);
				}
				catch (Exception e) {
					SendLogKit.postLog("error", e.toString(), "paymentkit.payment.java.queryInventory", SendLogKit.LL_ERROR);
					Delegate.onCallbackMessage(e.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
				}
			}
		});
	}

	public static void resumePayment() {
		if (IabHelper != null && !isProcessing && !isResumeBlock) {
			Log.d("PaymentKit", "start resumePayment()");

			// Redelivers every stored, unconsumed purchase in one callback; an empty map produces
			// no callback at all.
			if (orderedPurchases.size() > 0) {
				SendLogKit.postLog("resumePayment Succeeded", "paymentkit.payment.java.resumePayment", SendLogKit.LL_INFO);
				Delegate.onPurchaseSucceeded(orderedPurchases.values().toArray(new Purchase[orderedPurchases.size()]));
			}
		}
		// Cleared even when the redelivery was skipped, so a block set by a purchase lasts for
		// exactly one resumePayment call.
		isResumeBlock = false;
	}

	public static void startPayment(String productId) {
		startPayment(productId, "paymentPayload");
	}

	public static void startPayment(final String productId, final String payload) {
		if (IabHelper == null) {
			return;
		}
		SendLogKit.postLog("Start", "paymentkit.payment.java.startPayment", SendLogKit.LL_INFO);
		// If a stored purchase has the same sku, the flow is not launched and
		// PURCHASE_ALREADY_OWNED is reported with the product id instead.
		for (Purchase purchase : orderedPurchases.values()) {
			if (purchase.getSku().equals(productId)) {
				Delegate.onCallbackMessage(productId, DelegateType.PURCHASE_ALREADY_OWNED);
				return;
			}
		}
		SendLogKit.postLog("product_id", productId, "paymentkit.payment.java.startPayment", SendLogKit.LL_INFO);
		final Activity activity = getCurrentActivity();
		// LAUNCH_MAIN_ACTIVITY starts the flow on the current activity at once.
		// LAUNCH_NEW_ACTIVITY passes productId and payload as extras to InAppBillingActivity,
		// which is started from the UI thread.
		switch (launchMode) {
		case LAUNCH_MAIN_ACTIVITY:
			launchPurchaseFlow(activity, productId, payload);
			break;
		case LAUNCH_NEW_ACTIVITY:
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(activity, InAppBillingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
					intent.putExtra("productId", productId);
					intent.putExtra("payload", payload);
					activity.startActivity(intent);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Passed to the helper's purchase flow and reused when a failed launch is fed back as a
	 * cancelled result.
	 */
	static final int REQUEST_CODE = 10001;

	static boolean launchPurchaseFlow(Activity activity, String productId, String payload) {
		if (isProcessing) {
			return false;
		}
		if (IabHelper == null) {
			SendLogKit.postLog("Error", "IabHelper is null", "paymentkit.payment.java.launchPurchaseFlow", SendLogKit.LL_ERROR);
			return false;
		}

		// Set before the helper call so a second launch that arrives during the flow returns
		// false.
		isProcessing = true;
		try {
			IabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, onPurchaseFinished, payload);
		}
		catch (Exception e) {
			Map<String, String> childMap = new HashMap<String, String>();
			childMap.put("error", e.toString());
			childMap.put("product_id", productId);
			SendLogKit.postLog(childMap, "paymentkit.payment.java.launchPurchaseFlow", SendLogKit.LL_ERROR);
			Log.e("PaymentKit", e.getMessage());
			isProcessing = false;
			// Hands the helper a RESULT_CANCELED with no data under the same request code once the
			// launch has failed.
			IabHelper.handleActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
			Delegate.onCallbackMessage(e.getMessage(), DelegateType.PURCHASE_FAILED);
			return false;
		}
		return true;
	}

	/**
	 * Shared across threads: UI-thread runnables, billing listeners and Delegate all read or write
	 * it.
	 */
	static final ConcurrentHashMap<String, Purchase> orderedPurchases = new ConcurrentHashMap<String, Purchase>();

	public static void consumeProduct(final String orderId) {
		Log.d("PaymentKit", "start finishedPurchase()");
		SendLogKit.postLog("order_id", orderId, "paymentkit.payment.java.consumeProduct", SendLogKit.LL_INFO);

		// Only this method locks the map; its other readers and writers rely on ConcurrentHashMap
		// alone.
		synchronized (orderedPurchases) {
			// An unknown order id consumes nothing, but isResumeBlock is still cleared below.
			if (orderedPurchases.containsKey(orderId)) {
				getCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Purchase consumedPurchase = null;
						// retry every second while the helper is busy with another async operation
						while (true) {
							try {
								// Re-read on each attempt because onConsumeFinished may remove the
								// entry between retries.
								consumedPurchase = orderedPurchases.get(orderId);
								IabHelper.consumeAsync(consumedPurchase, onConsumeFinished);
								break;
							}
							catch (IllegalStateException e) {
								Log.e("PaymentKit", "finishedPurchase() " + e.getMessage());
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("error", e.toString());
								childMap.put("order_id", orderId);
								SendLogKit.postLog(childMap, "paymentkit.payment.java.consumeProduct", SendLogKit.LL_ERROR);
								try {
									Thread.sleep(1000);
								}
								catch (InterruptedException e2) {
									Log.e("PaymentKit", "finishedPurchase() " + e2.getMessage());
									Map<String, String> childMap2 = new HashMap<String, String>();
									childMap2.put("error", e2.toString());
									childMap2.put("order_id", orderId);
									SendLogKit.postLog(childMap2, "paymentkit.payment.java.consumeProduct", SendLogKit.LL_ERROR);
									// An interrupted sleep ends the retries without consuming the
									// purchase.
									break;
								}
							}
						}
					}
				});
			}
			isResumeBlock = false;
			SendLogKit.postLog("End", "paymentkit.payment.java.consumeProduct", SendLogKit.LL_INFO);
		}
	}

	public static void unlock() {
		isProcessing = false;
		isResumeBlock = false;
	}

	/**
	 * Forwards the activity result to the helper, which in turn calls onPurchaseFinished for a
	 * purchase flow's result.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return IabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	static IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// The entry is removed even when result reports failure, so resumePayment no longer
			// redelivers that purchase.
			orderedPurchases.remove(purchase.getOrderId());
			Log.d("PaymentKit", "comsumed " + result + " " + purchase);

			Map<String, String> childMap = new HashMap<String, String>();
			childMap.put("response", String.valueOf(result.getResponse()));
			childMap.put("message", result.getMessage());
			childMap.put("is_success", String.valueOf(result.isSuccess()));
			childMap.put("purchase_item_type", purchase.getItemType());
			childMap.put("purchase_order_id", purchase.getOrderId());
			childMap.put("purchase_package_name", purchase.getPackageName());
			childMap.put("purchase_sku", purchase.getSku());
			childMap.put("purchase_purchase_time", String.valueOf(purchase.getPurchaseTime()));
			childMap.put("purchase_purchase_state", String.valueOf(purchase.getPurchaseState()));
			childMap.put("purchase_development_payload", purchase.getDeveloperPayload());
			childMap.put("purchase_token", purchase.getToken());
			childMap.put("purchase_signature", purchase.getSignature());
			SendLogKit.postLog(childMap, "paymentkit.payment.java.onConsumeFinished", SendLogKit.LL_INFO);
		}

	};

	static IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Clears both flags first; a successful response then sets isResumeBlock again, so the
			// next resumePayment skips this purchase.
			unlock();
			Log.d("InAppBillingActivity", "onIabPurchaseFinished: " + result.getResponse());
			SendLogKit.postLog("response", String.valueOf(result.getResponse()), "paymentkit.payment.java.onIabPurchaseFinished", SendLogKit.LL_INFO);

			switch (result.getResponse()) {
			case 0: // OK
				orderedPurchases.put(purchase.getOrderId(), purchase);
				isResumeBlock = true;
				Delegate.onPurchaseSucceeded(new Purchase[] { purchase });
				break;

			case 1: // canceled by the user
			case -1005: // canceled by the user (helper side)
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_CANCELED);
				break;

			default:
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.PURCHASE_FAILED);
				break;
			}

			// Runs after the response-specific callback in every case, so native code gets
			// PURCHASE_SUCCEEDED data or a PURCHASE_CANCELED or PURCHASE_FAILED message before
			// purchaseFinished.
			Delegate.onPurchaseFinished(result.isSuccess());
		}
	};

	static IabHelper.QueryInventoryFinishedListener onQueryInventoryFinished = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("PaymentKit", "finished queryInventory()");
			SendLogKit.postLog("Start", "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_INFO);
			if (result.isFailure()) {
				SendLogKit.postLog("failure", result.getMessage(), "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_ERROR);
				Delegate.onCallbackMessage(result.getMessage(), DelegateType.QUERY_INVENTORY_FAILED);
			}
			else {
				List<SkuDetails> skuDetails = inventory.getAllSkuDetails();
				// Product details are delivered before the owned purchases are stored and
				// redelivered further down.
				Delegate.onUpdateProductDetails(skuDetails.toArray(new SkuDetails[skuDetails.size()]));

				Map<String, String> childMap = new HashMap<String, String>();
				for (int i = 0; i < skuDetails.size(); i++) {
					String index_string = String.valueOf(i);
					SkuDetails skuDetail = skuDetails.get(i);
					childMap.put("sku_datail_sku_" + index_string, skuDetail.getSku());
					childMap.put("sku_datail_type_" + index_string, skuDetail.getType());
					childMap.put("sku_datail_price_" + index_string, skuDetail.getPrice());
					childMap.put("sku_datail_title_" + index_string, skuDetail.getTitle());
					childMap.put("sku_datail_description_" + index_string, skuDetail.getDescription());
					childMap.put("sku_datail_price_amount_micros_" + index_string, String.valueOf(skuDetail.getPriceAmountMicros()));
					childMap.put("sku_datail_currency_code_" + index_string, skuDetail.getPriceCurrencyCode());
				}
				List<Purchase> purchases = inventory.getAllPurchases();
				for (int i = 0; i < purchases.size(); i++) {
					String index_string = String.valueOf(i);
					Purchase purchase = purchases.get(i);
					// Owned purchases from the query join the map under their order ids, replacing
					// any entry already stored for the same id.
					orderedPurchases.put(purchase.getOrderId(), purchase);
					childMap.put("purchase_item_type_" + index_string, purchase.getItemType());
					childMap.put("purchase_order_id_" + index_string, purchase.getOrderId());
					childMap.put("purchase_package_name_" + index_string, purchase.getPackageName());
					childMap.put("purchase_sku_" + index_string, purchase.getSku());
					childMap.put("purchase_purchase_time_" + index_string, String.valueOf(purchase.getPurchaseTime()));
					childMap.put("purchase_purchase_state_" + index_string, String.valueOf(purchase.getPurchaseState()));
					childMap.put("purchase_development_payload_" + index_string, purchase.getDeveloperPayload());
					childMap.put("purchase_token_" + index_string, purchase.getToken());
					childMap.put("purchase_signature_" + index_string, purchase.getSignature());
				}

				// Called only after every queried purchase is stored, so it redelivers them all
				// unless isProcessing, isResumeBlock or a null helper blocks it.
				resumePayment();
				SendLogKit.postLog(childMap, "paymentkit.payment.java.onQueryInventoryFinished", SendLogKit.LL_INFO);
			}
		}
	};
}
