/*
 * Sends one request to a gacct endpoint and hands the JSON result to subclass callbacks. The
 * constructor builds a GET, or a POST when a JSON body is given, adds the version, platform,
 * Authorization and optional User-Agent headers, logs them, and creates an HTTP client that uses
 * the system proxy if one is set. AsyncTask then runs doInBackground off the calling thread, which
 * records the HTTP status and parses a 200 body. onPostExecute passes the parsed result, or null,
 * to onSucceeded or onFailure. The request, client and status fields carry this state from one
 * stage to the next, so each instance serves exactly one request.
 */
package jp.co.gu3.gacct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.gu3.Ggx;
import jp.co.gu3.SendLogKit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class AbstractSender extends AsyncTask<Object, Integer, JSONObject> {
    /**
     * Shared by every sender and read only in the constructor; while it is null, no User-Agent
     * header is added to the request.
     */
    public static String userAgent = null;

    /**
     * Holds the HTTP status code written by doInBackground; it stays 0 if execute throws before a
     * response arrives, so onFailure can receive 0.
     */
    protected int status = 0;

    public AbstractSender(int version, String url, String accessToken, ArrayList<BasicNameValuePair> getParams, JSONObject json) {
        // The parameters become a URL-encoded query, e.g. currency=USD and two prices give
        // "?currency=USD&price=1.0&price=2.0"; a repeated name is kept once per value.
        if (getParams != null) {
            url = url + "?" + URLEncodedUtils.format(getParams, "UTF-8");
        }

        // A JSON body is the only thing that selects POST; with no body the request is a GET.
        if (json == null) request = new HttpGet(url);
        else              request = new HttpPost(url);

        if (json != null) {
            try {
                StringEntity body = new StringEntity(json.toString(), "application/json", "UTF-8");
                // Turning chunking off makes the body go out with a Content-Length instead of
                // chunked transfer encoding.
                body.setChunked(false);
                body.setContentType("application/json; charset=utf-8");
                ((HttpPost)request).setEntity(body);
            } catch (UnsupportedEncodingException e) {
                // If the encoding fails, the POST is still sent but without a body.
                Log.e("gacct", e.getMessage());
            }
        }

        request.setHeader("X-GACCT-Version", "" + version);
        request.setHeader("X-Gumi-Device-Platform", "android");
        request.setHeader("Authorization", "gumi " + accessToken);
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }

        Header[] headers = request.getAllHeaders();
        Map<String, String> array = new HashMap<String, String>();
        // Header names are lowercased under a "header_" prefix, so "X-GACCT-Version" is logged as
        // "header_x-gacct-version".
        for (Header h : headers) {
            // The access token is masked so it never reaches the log.
            array.put("header_"+h.getName().toLowerCase(),
                    "authorization".equalsIgnoreCase(h.getName()) ? "***" : h.getValue());
        }
        array.put("url", url==null? "":url);
        array.put("json", json==null? "":json.toString());
        array.put("user_agent", userAgent==null?"":userAgent);

        SendLogKit.postLog(array, "paymentkit.gacct.java.AbstractSender", SendLogKit.LL_INFO);

        // A new client is created for each sender, and doInBackground shuts it down in its finally
        // block.
        client = new DefaultHttpClient();

        String proxyPort = System.getProperty("http.proxyPort");
        String proxyHost = System.getProperty("http.proxyHost");

        // The proxy is used only when both the host and port properties are set; a port that is
        // not numeric makes Integer.valueOf throw NumberFormatException here.
        if ((proxyPort != null) && (proxyHost != null)) {
            HttpHost proxy = new HttpHost(proxyHost, Integer.valueOf(proxyPort));
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
    }

    @Override
    protected JSONObject doInBackground(Object... objects) {
        JSONObject json = null;

        try {
            HttpResponse response = client.execute((HttpUriRequest) request);
            status = response.getStatusLine().getStatusCode();

            // Only a 200 response is parsed. Any other code leaves json null, and onPostExecute
            // then reports that code.
            if (status == 200) {
                String content = EntityUtils.toString(response.getEntity(), "UTF-8");
                json = new JSONObject(content);
            }
        } catch (JSONException e) {
            // After any of these errors json stays null, so the failure reaches onFailure with the
            // last recorded status.
            Log.e("GacctClient", e.getMessage());
            SendLogKit.postLog("error", "GacctClient(JSONException): " + e.getMessage(), "paymentkit.gacct.java.AbstractSender", SendLogKit.LL_ERROR);
        } catch (IOException e) {
            Log.e("GacctClient", e.getMessage());
            SendLogKit.postLog("error", "GacctClient(IOException): " + e.getMessage(), "paymentkit.gacct.java.AbstractSender", SendLogKit.LL_ERROR);
        } catch (IllegalStateException e) {
            Log.e("GacctClient", e.getMessage());
            SendLogKit.postLog("error", "GacctClient(IllegalStateException): " + e.getMessage(), "paymentkit.gacct.java.AbstractSender", SendLogKit.LL_ERROR);
        } finally {
            // The client serves this one request, so its connections are closed here.
            client.getConnectionManager().shutdown();
        }

        return json;
    }

    /**
     * A hook that does nothing here; a JSONException thrown from an override is turned into
     * onFailure(500, message).
     */
    protected void onSucceeded(JSONObject json) throws JSONException {
    }

    protected void onFailure(int status, String message) {
    }

    @Override
    protected void onPostExecute(final JSONObject json) {
        Ggx.runOnMainThread(new Runnable() {
            public void run() {
                if (json != null) {
                    try {
                        // Even after a 200, the server can report failure in the body. For
                        // example, {"is_error":true,"reasons":"x"} leads to onFailure(200, "x").
                        if (json.has("is_error") && json.getBoolean("is_error")) {
                            onFailure(status, json.getString("reasons"));
                        } else {
                            onSucceeded(json);
                        }
                    } catch (JSONException e) {
                        // A missing "reasons" field, or a JSONException thrown by a subclass's
                        // onSucceeded, is reported with status 500.
                        onFailure(500, e.getMessage());
                    }
                } else {
                    // A 404 gives "404 Unknown Error (Json Not Found)"; a network error before any
                    // response gives status 0.
                    onFailure(status, status + " Unknown Error (Json Not Found)");
                }
            }
        });
    }

    /**
     * The field has the AbstractHttpMessage type so headers can be set on either request type;
     * doInBackground casts it to HttpUriRequest to run it.
     */
    AbstractHttpMessage request = null;
    DefaultHttpClient client = null;
}
