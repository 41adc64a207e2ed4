package jp.co.gu3;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.gu3.async.AsyncResult;

import org.json.JSONArray;

/**
 * Sends a batch of logs to the logger's server as one JSON array in an HTTP POST.
 */
public class SLKfluentdSender extends SLKLogSender {

    public SLKfluentdSender(SLKLogger logger, String tagPattern, double flushInterval, int maxRetryCount) {
        super(logger, tagPattern, flushInterval, maxRetryCount);
    }

    /**
     * Blocks the calling thread; flushSync already runs on the SLK executor. A 2xx answer is a
     * success, any other answer or an I/O error a failure.
     */
    @Override
    public void send(JSONArray logs, AsyncResult result) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(logger.getServerURL()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(logs.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int statusCode = connection.getResponseCode();
            SLKDebug.d("POST " + logger.getServerURL() + " StatusCode " + statusCode);
            if (statusCode / 100 == 2) {
                result.success();
            } else {
                result.fail();
            }
        } catch (IOException e) {
            SLKDebug.e(e.toString());
            result.fail();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
