/*
 * Handles the charge-limit GET: it turns the response's age and its two price arrays into an int
 * and two double arrays, logs them, and passes them to a native callback.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.SendLogKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChargeLimitSender extends AbstractSender {

    public ChargeLimitSender(int version, String url, String accessToken, ArrayList<BasicNameValuePair> getParams, JSONObject json) {
        super(version, url, accessToken, getParams, json);
    }

    @Override public void onSucceeded(JSONObject json) throws JSONException {
        Map<String, String> array = new HashMap<String, String>();

        // A missing key or a value of the wrong type throws JSONException, which AbstractSender
        // turns into onFailure(500, message).
        int age = json.getInt("age");
        array.put("age", String.valueOf(age));
        JSONArray jsonAccept = json.getJSONArray("accept_prices");
        JSONArray jsonReject = json.getJSONArray("reject_prices");
        double[] accept = new double[jsonAccept.length()];
        double[] reject = new double[jsonReject.length()];
        int i;
        // Each entry is logged under an indexed key; for example, accept_prices [120, 600] gives
        // acceptPrices_0=120.0 and acceptPrices_1=600.0.
        for( i = 0 ; i < jsonAccept.length() ; i++){
            accept[i] = jsonAccept.getDouble(i);
            array.put("acceptPrices_" + String.valueOf(i), String.valueOf(accept[i]));
        }
        for( i = 0 ; i < jsonReject.length() ; i++){
            reject[i] = jsonReject.getDouble(i);
            array.put("rejectPrices_" + String.valueOf(i), String.valueOf(reject[i]));
        }

        SendLogKit.postLog(array, "paymentkit.gacct.java.ChargeLimitSender.onSucceeded", SendLogKit.LL_INFO);

        onSucceeded(age, accept, reject);
    }

    public native void onSucceeded(int age, double[] acceptPrices, double[] rejectPrices);
    @Override public native void onFailure(int status, String message);
}
