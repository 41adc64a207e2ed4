/*
 * Handles the verify POST: it reads the transaction id and four coin counts from the response,
 * consumes the product, logs the values, and passes them with a VerifyData to a native callback.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.payment.PaymentKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class VerifySender extends AbstractSender {
    /**
     * Comes from the caller, not the response; it becomes VerifyData.productId.
     */
    String productId = null;

    public VerifySender(int version, String url, String accessToken, ArrayList<BasicNameValuePair> getParams, JSONObject json, String productId) {
        super(version, url, accessToken, getParams, json);
        this.productId = productId;
    }

    @Override public void onSucceeded(JSONObject json) throws JSONException {
        // All five fields are read before consumption, so a missing field ends in onFailure(500)
        // before any product is consumed.
        String transactionId = json.getString("success_transaction_id");
        int currentFreeCoin = json.getInt("current_free_coin");
        int currentPaidCoin = json.getInt("current_paid_coin");
        int additionalFreeCoin = json.getInt("additional_free_coin");
        int additionalPaidCoin = json.getInt("additional_paid_coin");

        // Consumption uses the transaction id returned by the server and happens before the native
        // callback is called.
        PaymentKit.consumeProduct(transactionId);

        VerifyData verifyData = new VerifyData();
        verifyData.productId = this.productId;
        verifyData.orderId = transactionId;

        Map<String, String> array = new HashMap<String, String>();
        array.put("order_id", transactionId);
        array.put("current_free_coin", String.valueOf(currentFreeCoin));
        array.put("current_paid_coin", String.valueOf(currentPaidCoin));
        array.put("additional_free_coin", String.valueOf(additionalFreeCoin));
        array.put("additional_paid_coin", String.valueOf(additionalPaidCoin));
        array.put("verify_product_id", verifyData.productId);
        array.put("verify_order_id", verifyData.orderId);
        SendLogKit.postLog(array, "paymentkit.gacct.java.VerifySender.onSucceeded", SendLogKit.LL_INFO);

        onSucceeded(currentFreeCoin, currentPaidCoin, additionalFreeCoin, additionalPaidCoin, verifyData);
    }

    public native void onSucceeded(int currentFreeCoin, int currentPaidCoin, int additionalFreeCoin, int additionalPaidCoin, VerifyData data);
    @Override public native void onFailure(int status, String message);
}
