/*
 * Posts a birth date and, on success, logs the response and calls a parameterless native callback.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;

import jp.co.gu3.SendLogKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class AgeSender extends AbstractSender {

    public AgeSender(int version, String url, String accessToken, ArrayList<BasicNameValuePair> getParams, JSONObject json) {
        super(version, url, accessToken, getParams, json);
    }

    @Override public void onSucceeded(JSONObject json) throws JSONException {
        SendLogKit.postLog("json", json.toString(), "paymentkit.gacct.java.AgeSender.onSucceeded", SendLogKit.LL_INFO);
        // The response content is not passed on; only the fact that the request succeeded reaches
        // native code.
        onSucceeded();
    }
    public native void onSucceeded();
    @Override public native void onFailure(int status, String message);
}
