/*
 * Bridges billing results from Java to native code. Each public on* method logs its inputs through
 * SendLogKit.postLog under a paymentkit tag. Where needed, it converts billing-library objects
 * into PurchaseData or ProductData arrays. It then queues the matching native call through
 * Ggx.runOnMainThread instead of calling it on the caller's thread. onPurchaseSucceeded also
 * records each purchase in PaymentKit.orderedPurchases, keyed by order id, which is the state
 * PaymentKit later reads to resume or consume purchases.
 */
package jp.co.gu3.payment;

import android.util.Base64;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

public class Delegate {

	/**
	 * Native code receives the enum's ordinal, not its name, so reordering DelegateType constants
	 * changes the number it sees; the name only goes into the log map.
	 */
	public static void onCallbackMessage(final String message, final DelegateType type) {
		Map<String, String> childMap = new HashMap<String, String>();
		childMap.put("message", message);
		childMap.put("type", type.name());
		SendLogKit.postLog(childMap, "paymentkit.payment.java.onCallbackMessage", SendLogKit.LL_INFO);
		Ggx.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				callbackMessage(message, type.ordinal());
			}
		});
	}

	public static void onPurchaseSucceeded(Purchase[] purchases) {
		final PurchaseData[] sendData = new PurchaseData[purchases.length];
		Map<String, String> childMap = new HashMap<String, String>();
		for (int i = 0; i < purchases.length; i++) {
			Purchase purchase = purchases[i];
			// Keyed by order id, so a purchase delivered again, for example by resumePayment,
			// overwrites its existing entry instead of adding a second one.
			PaymentKit.orderedPurchases.put(purchase.getOrderId(), purchase);
			PurchaseData data = new PurchaseData();
			data.orderId = purchase.getOrderId();
			data.productId = purchase.getSku();
			data.signature = purchase.getSignature();
			data.data = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.NO_WRAP);
			sendData[i] = data;
			// Log keys carry the array index, e.g. order_id_0 and order_id_1, so several purchases
			// stay distinct in one flat map.
			childMap.put("order_id_" + String.valueOf(i), data.orderId);
			childMap.put("product_id_" + String.valueOf(i), data.productId);
			childMap.put("signature_" + String.valueOf(i), data.signature);
			childMap.put("data_" + String.valueOf(i), data.data);
		}
		SendLogKit.postLog(childMap, "paymentkit.payment.java.onPurchaseSucceeded", SendLogKit.LL_INFO);
		Ggx.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				purchaseSucceeded(sendData);
			}
		});
	}

	public static void onPurchaseFinished(final boolean isSuccess) {
		String message = "Delegate.onPurchaseFinished isSuccess: " + String.valueOf(isSuccess);
		SendLogKit.postLog(message, "paymentkit.payment.java.onPurchaseFinished", SendLogKit.LL_INFO);
		Ggx.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				purchaseFinished(isSuccess);
			}
		});
	}

	public static void onUpdateProductDetails(SkuDetails[] updatedProductDetails) {
		final ProductData[] sendDatas = new ProductData[updatedProductDetails.length];
		Map<String, String> childMap = new HashMap<String, String>();
		for (int i = 0; i < updatedProductDetails.length; i++) {
			SkuDetails skuDetails = updatedProductDetails[i];
			ProductData productData = new ProductData();
			// Strips a trailing whitespace-plus-parenthesised suffix, e.g. "100 Gems (Sample)"
			// becomes "100 Gems"; titles without such a suffix are left unchanged.
			Matcher matcher = PaymentKit.titleSuffixRegex.matcher(skuDetails.getTitle());
			productData.localizedTitle = matcher.replaceAll("");
			productData.localizedDescription = skuDetails.getDescription();
			productData.localizedPrice = skuDetails.getPrice();
			// Micros are divided by one million into a float, e.g. 1990000 micros gives 1.99.
			productData.price = skuDetails.getPriceAmountMicros() / 1e6f;
			productData.id = skuDetails.getSku();
			productData.currency = skuDetails.getPriceCurrencyCode();
			sendDatas[i] = productData;
			// Nulls become empty strings only in the log map; the ProductData fields keep the
			// null.
			childMap.put("localized_title_" + String.valueOf(i),
					productData.localizedTitle != null ? productData.localizedTitle : "");
			childMap.put(
					"localized_description_" + String.valueOf(i),
					productData.localizedDescription != null ? productData.localizedDescription : "");
			childMap.put("localized_price_" + String.valueOf(i), productData.localizedPrice != null ? productData.localizedPrice : "");
			childMap.put("id_" + String.valueOf(i), productData.id != null ? productData.id : "");
			childMap.put("currency_" + String.valueOf(i), productData.currency != null ? productData.currency : "");
		}
		SendLogKit.postLog(childMap, "paymentkit.payment.java.onUpdateProductDetails", SendLogKit.LL_INFO);

		Ggx.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				updateProductDetails(sendDatas);
			}
		});
	}

	/**
	 * Declared native, so their bodies live in a loaded native library; in this class each is
	 * called only from a runnable handed to Ggx.runOnMainThread.
	 */
	native static void callbackMessage(String message, int type);

	native static void updateProductDetails(ProductData[] productDetails);

	native static void purchaseSucceeded(PurchaseData[] purchaseDatas);

	native static void purchaseFinished(boolean success);

}
