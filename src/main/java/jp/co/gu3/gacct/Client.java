/*
 * Provides static entry points that log what they are about to send, build the query or JSON for
 * each gacct call, and start one sender task per call. Age and verify requests are POSTs with JSON
 * bodies. Charge-limit requests are GETs with query parameters. The results come back through the
 * native callbacks on each sender, not through return values.
 */
package jp.co.gu3.gacct;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;
import jp.co.gu3.payment.PaymentKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Client {

    public static void setUserAgent(final String _userAgent) {
        SendLogKit.postLog("user_agent", _userAgent, "paymentkit.gacct.java.setUserAgent", SendLogKit.LL_INFO);

        Activity currentActivity = PaymentKit.getCurrentActivity();

        // The field changes only when the UI thread runs this, so a sender constructed before then
        // still sees the previous value.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                AbstractSender.userAgent = _userAgent;
            }
        });
    }

    public static void sendAge(int version, String url, String accessToken, int year, int month, int day) {
        try {
            JSONObject json = new JSONObject();
            json.put("birth_year", year);
            json.put("birth_month", month);
            json.put("birth_day", day);

            Map<String, String> array = new HashMap<String, String>();
            array.put("birth_year", String.valueOf(year));
            array.put("birth_month", String.valueOf(month));
            array.put("birth_day", String.valueOf(day));
            SendLogKit.postLog(array, "paymentkit.gacct.java.sendAge", SendLogKit.LL_INFO);

            // Passing null for the query parameters and a non-null body makes this a POST;
            // execute() runs the request on a background thread.
            new AgeSender(version, url, accessToken, null, json).execute();
        } catch (JSONException e) {
            Log.e("gacct", e.getMessage());
            SendLogKit.postLog("error", e.getMessage(), "paymentkit.gacct.java.sendAge", SendLogKit.LL_ERROR);
        }
    }

    public static void sendChargeLimit(int version, String url, String accessToken, String currency, double[] prices){

        ArrayList<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();

        getParams.add(new BasicNameValuePair("currency",currency));

        // Each price adds its own "price" parameter. For example, currency JPY with prices {100.0,
        // 500.0} gives currency=JPY&price=100.0&price=500.0.
        for (double price : prices) {
            getParams.add(new BasicNameValuePair("price",Double.toString(price)));
        }

        // The null body makes the request a GET.
        new ChargeLimitSender(version, url, accessToken, getParams, null).execute();
    }

    public static void sendVerify(int version, String url, String accessToken, String transactionId,
                String productId, String currency, double amount, String signedData, String signature){

        try {
            JSONObject json = new JSONObject();

            Map<String, String> array = new HashMap<String, String>();
            json.put("signed_data", signedData);
            json.put("signature", signature);

            array.put("signed_data", signedData);
            array.put("signature", signature);

            // Price and currency are sent only together, and only when currency is non-null and
            // amount is positive; otherwise the body holds just signed_data and signature.
            if ((currency != null) && (amount > 0)) {
                json.put("price", amount);
                json.put("currency", currency);

                array.put("price", String.valueOf(amount));
                array.put("currency", currency);
            }

            SendLogKit.postLog(array, "paymentkit.gacct.java.sendVerify", SendLogKit.LL_INFO);

            new VerifySender(version, url, accessToken, null, json, productId).execute();
        } catch (JSONException e) {
            Log.e("gacct", e.getMessage());
            SendLogKit.postLog("error", e.getMessage(), "paymentkit.gacct.java.sendVerify", SendLogKit.LL_ERROR);
        }
    }
}
