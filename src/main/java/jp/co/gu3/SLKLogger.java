/*
 * Routes tagged log records to per-tag filters and lets a downloaded JSON config retune them.
 * addTagSetting builds a fluentd sender, a writer that holds it and a filter that holds both,
 * starts the filter and keeps it in the list. postLog checks the tag against each filter's pattern
 * with matchesTag (exact match, trailing "*" or trailing "**"), then applies the filter's enable
 * flag and level threshold, serializes the record and hands the JSON to that filter's writer.
 * Lifecycle calls suspend or resume every filter, and the executor and file storage made in the
 * constructor are reachable through getters.
 */
package jp.co.gu3;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

import jp.co.gu3.storage.SLKFileStorage;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class SLKLogger {
    public String getAppName() {
        return appName;
    }

    public String getEnvName() {
        return envName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }
    /**
     * Defaults used by the one-argument addTagSetting: a buffer of 5 logs, a 5.0 interval and 3
     * retries per tag.
     */
    private final int SLKBufferedOutputDefaultLogLimit = 5;
    private final double SLKBufferedOutputDefaultFlushInterval = 5.0;
    private final int SLKBufferedOutputDefaultMaxRetryCount = 3;
    private final String SLKDefaultDeviceName = "client";

    private String appName;
    private String envName;
    private String deviceName;
    private String deviceID;
    private String serverURL;
    /**
     * One thread, built by BackgroundThreadFactory; SendLogKit.shutdown reaches it through
     * getExecutor to shut it down.
     */
    private final ScheduledExecutorService executor;
    private SLKStorage logStore;
    private List<SLKFilter> filters;

    /**
     * deviceName is set to "client" here, and no setter for it is shown.
     */
    public SLKLogger(Context context, String appName, String envName, String deviceID, String serverURL) {
        this.appName = appName;
        this.envName = envName;
        this.deviceName = SLKDefaultDeviceName;
        this.deviceID = deviceID;
        this.serverURL = serverURL;
        this.executor = Executors.newScheduledThreadPool(1, new BackgroundThreadFactory());
        this.logStore = new SLKFileStorage(context);
        this.filters = new ArrayList<>();
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public SLKStorage getLogStore() {
        return logStore;
    }

    public JSONObject serializeLog(SLKLog log) {
        return log.toJSONObject();
    }

    /**
     * Returns success only on an exact match or when a trailing wildcard fits; in the wildcard
     * cases the part of the tag that the wildcard covers is returned as the captured string.
     */
    public static SLKTagCheckingResult matchesTag(String tag, String pattern) {
        SLKTagCheckingResult slkTagCheckingResult = null;

        if (tag.equals(pattern)) {
            slkTagCheckingResult = SLKTagCheckingResult.successResult();
        } else {
            // split takes a regex, so the dot is escaped; a bare "." would match every character.
            String[] patternElements = pattern.split("\\.");
            String[] tagElements = tag.split("\\.");

            SLKDebug.d("Tag: " + tag + " Pattern: " + pattern);
            SLKDebug.d(Integer.toString(patternElements.length-1));

            if (patternElements == null) {
                SLKDebug.e("patternElements is null");
            }
            if (tagElements == null) {
                SLKDebug.e("tagElements is null");
            }

            // Only the last pattern element can act as a wildcard, so a "*" earlier in the pattern
            // is compared as literal text and matches only when the whole tag is the same string.
            final String tail = patternElements[patternElements.length-1];

            // "**" needs every earlier pattern element to equal the tag element at the same index,
            // and then takes any number of remaining elements, including none. Pattern "a.b.**"
            // fails for tag "a" because index 1 runs past the tag.
            if (tail.equals("**")) {
                boolean matched = true;
                String captured = "";

                for (int i = 0; i<patternElements.length-1; i++) {
                    String patternElement = patternElements[i];
                    if (i >= tagElements.length || !tagElements[i].equals(patternElement)) {
                        matched = false;
                        break;
                    } else {
                        matched = true;
                    }
                }

                if (matched) {
                    int start = patternElements.length-1;
                    // end is the number of tag elements left for the wildcard. For tag "a.b.c" and
                    // pattern "a.**", start is 1 and end is 2, so "b" and "c" are joined into
                    // "b.c". For tag "a" it is 0, and the capture stays "".
                    int end = tagElements.length - start;
                    if (end > 0) {
                        // join the remaining tag elements that the wildcard covers
                        StringBuilder sb = new StringBuilder();
                        for (int i = start; i<tagElements.length; i++) {
                            sb.append(tagElements[i]);
                            sb.append(".");
                        }
                        // Drops the dot that follows the last element.
                        captured = sb.substring(0, sb.length()-1);
                    }
                    slkTagCheckingResult = SLKTagCheckingResult.successResultWithCapturedString(captured);
                }
            } else if (tail.equals("*")) {
                boolean matched = true;

                // "*" covers exactly one element, so the counts must be equal: pattern "a.*"
                // captures "b" from tag "a.b" but fails for "a.b.c".
                if (tagElements.length == patternElements.length) {
                    for (int i = 0; i<patternElements.length-1; i++) {
                        if (tagElements[i].equals(patternElements[i])) {
                            matched = true;
                        } else {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        slkTagCheckingResult = SLKTagCheckingResult.successResultWithCapturedString(tagElements[tagElements.length-1]);
                    }
                }
            }

            // Any case that matched neither wildcard ends here as a failure rather than a null.
            if (slkTagCheckingResult == null) {
                slkTagCheckingResult = SLKTagCheckingResult.failureResult();
            }
        }

        return slkTagCheckingResult;
    }

    /**
     * The LL_DEBUG threshold is the lowest level, so this filter lets every level through.
     */
    public void addTagSetting(String tag) {
        addTagSetting(tag, SLKBufferedOutputDefaultLogLimit, SLKBufferedOutputDefaultFlushInterval, SLKBufferedOutputDefaultMaxRetryCount, SendLogKit.LL_DEBUG);
    }

    /**
     * The sender is built first because the writer takes it, and the filter takes both. Adding the
     * same tag twice gives two filters, and each of them receives every matching log.
     */
    public void addTagSetting(String tag, int bufferLimit, double interval, int retryMax, int logLevelThreshold) {
        SLKDebug.d("addTagSetting: " + tag + " bufferLimit: " + String.valueOf(bufferLimit) + " interval: " + String.valueOf(interval) + " retryMax: " + String.valueOf(retryMax) + " logLevelThreshold: " + String.valueOf(logLevelThreshold));
        SLKfluentdSender sender = new SLKfluentdSender(this, tag, interval, retryMax);
        if (sender == null) {
            SLKDebug.e("Sender Create Error");
        }
        SLKLogWriter writer = new SLKLogWriter(this, tag, bufferLimit, interval, retryMax, sender);
        if (writer == null) {
            SLKDebug.e("Writer Create Error");
        }

        SLKFilter filter = new SLKFilter(this, tag, writer, sender, logLevelThreshold);
        if (filter == null) {
            SLKDebug.e("Filter Create Error");
        }

        // The filter is started before it is added to the list, so postLog only reaches filters
        // that have already been started.
        filter.start();
        filters.add(filter);
    }

    /**
     * Tries every filter, so one log can go to several writers when more than one pattern matches.
     */
    public void postLog(Map<String, String> userInfo, String tag, int logLevelType) {
        SLKDebug.d("[PostLog] userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevelType));

        boolean isSend = false;

        for (SLKFilter filter: filters) {
            String pattern = filter.getTagPattern();
            SLKTagCheckingResult slkTagCheckingResult = matchesTag(tag, pattern);
            SLKDebug.d("[PostLog] Tag: " + tag + " Pattern: " + pattern + " result: " + String.valueOf(slkTagCheckingResult.getMatched()));

            if (slkTagCheckingResult.getMatched()) {
                if (!filter.getEnable()) {
                    SLKDebug.d("Log Skip by Filter Disabled " + pattern);
                    continue;
                }
                // Higher numbers are more severe: a filter with threshold 2 (LL_WARNING) skips a
                // level-1 (LL_INFO) log and accepts levels 2 to 4.
                if (filter.getLogLevelThreshold() > logLevelType) {
                    SLKDebug.d("Log Skip by LogLevelThreshold " + String.valueOf(filter.getLogLevelThreshold()) + " > " + String.valueOf(logLevelType));
                    continue;
                }
                SLKLog log = filter.logWithObject(userInfo, tag, slkTagCheckingResult.getCapturedString(), logLevelType, deviceID);
                JSONObject json = serializeLog(log);
                filter.getWriter().emitLog(json);
                isSend = true;
            }
        }

        if (!isSend) {
            SLKDebug.w(tag + " is not matching filter");
        }
    }

    /**
     * Suspends each filter in turn.
     */
    public void didEnterBackGround() {
        SLKDebug.d("didEnterBackGround");
        for (SLKFilter filter: filters) {
            filter.suspend();
        }
    }

    public void willEnterForeGround() {
        SLKDebug.d("willEnterForeGround");
        for (SLKFilter filter: filters) {
            filter.resume();
        }
    }

    /**
     * Compares the pattern string exactly rather than through matchesTag, so "a.*" must be passed
     * as written to change that filter.
     */
    public void setLogLevelThreshold(String tag, int logLevel) {
        SLKDebug.d("setLogLevelThreshold tag: " + tag + " logLevel: " + String.valueOf(logLevel));
        for (SLKFilter filter: filters) {
            if (filter.getTagPattern().equals(tag)) {
                filter.setLogLevelThreshold(logLevel);
            }
        }
    }

    public void clear() {
        logStore.clear();
    }

    /**
     * Runs on the calling thread and blocks until the response has been read. Each top-level key
     * of the JSON body is treated as a tag and applied to every filter whose pattern matches it.
     */
    public void downloadConfigFile(String urlString) {
        SLKDebug.d("downloadConfigFile " + urlString);
        HttpURLConnection connection = null;
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            if (url.getProtocol().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Length", "0");
            // Redirects are not followed, so a 3xx reply goes to the non-200 branch.
            connection.setInstanceFollowRedirects(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            SLKDebug.d("Connect");
            connection.connect();

            int statusCode = connection.getResponseCode();

            SLKDebug.d("StatusCode " + statusCode);

            if (statusCode == 200) {
                StringBuffer sb = new StringBuffer();
                BufferedReader isr = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                while ((line = isr.readLine()) != null) {
                    sb.append(line);
                }
                SLKDebug.d("GET Success " + sb);

                try {
                    JSONObject ret = new JSONObject(sb.toString());
                    SLKDebug.d("JSONObject " + ret.toString());

                    // The JSONException catch sits outside this loop, so a key whose value is not
                    // an object, or a field of the wrong type, stops the remaining keys from being
                    // applied. Settings already applied are kept.
                    Iterator<String> key_iterator = ret.keys();
                    while (key_iterator.hasNext()) {
                        String key = key_iterator.next();
                        for (SLKFilter filter: filters) {
                            String pattern = filter.getTagPattern();
                            SLKTagCheckingResult slkTagCheckingResult = matchesTag(key, pattern);
                            SLKDebug.d("Key: " + key + " Pattern: " + pattern + " result: " + String.valueOf(slkTagCheckingResult.getMatched()));

                            if (slkTagCheckingResult.getMatched()) {
                                boolean need_restart = false;
                                // A key such as "a.x" that matches several patterns updates each
                                // of those filters.
                                JSONObject value = ret.getJSONObject(key);
                                SLKDebug.d("JSONObject2 key: " + key + " Value: " + value.toString());
                                // The send flag, buffer_limit and log_Level_threshold are applied
                                // directly, while interval and retyr_max also set need_restart.
                                if (value.has("send")) {
                                    boolean isSend = value.getBoolean("send");
                                    SLKDebug.d("isSend: " + isSend);
                                    filter.setEnable(isSend);
                                }
                                if (value.has("buffer_limit")) {
                                    int bufferLimit = value.getInt("buffer_limit");
                                    SLKDebug.d("bufferLimit: " + bufferLimit);
                                    filter.getWriter().setLogLimit(bufferLimit);
                                }
                                if (value.has("interval")) {
                                    double interval = value.getDouble("interval");
                                    SLKDebug.d("interval: " + interval);
                                    filter.getWriter().setInterval(interval);
                                    filter.getSender().setInterval(interval);
                                    need_restart = true;
                                }
                                if (value.has("retyr_max")) {
                                    int retryMax = value.getInt("retyr_max");
                                    SLKDebug.d("retryMax: " + retryMax);
                                    filter.getSender().setRetryMax(retryMax);
                                    need_restart = true;
                                }
                                if (value.has("log_Level_threshold")) {
                                    int logLevelThreshold = value.getInt("log_Level_threshold");
                                    SLKDebug.d("logLevelThreshold: " + logLevelThreshold);
                                    filter.setLogLevelThreshold(logLevelThreshold);
                                }
                                // Restarts the writer and the sender after all fields are read, so
                                // that an interval or retry change applied to both takes effect.
                                if (need_restart) {
                                    filter.getWriter().restart();
                                    filter.getSender().restart();
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    SLKDebug.e(e.toString());
                    e.printStackTrace();
                }

            } else {
                // getInputStream throws for error statuses, so this branch is reached mostly for
                // other non-200 codes such as 3xx.
                StringBuffer sb = new StringBuffer();
                BufferedReader isr = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                while ((line = isr.readLine()) != null) {
                    sb.append(line);
                }
                SLKDebug.d("GET Failed " + sb);
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException is raised, for example, on 404; the body is then read from
            // the error stream so that it can be logged.
            SLKDebug.e(e.toString());
            try {
                is = connection.getErrorStream();
                StringBuffer sb = new StringBuffer();
                BufferedReader isr = new BufferedReader(new InputStreamReader(is));

                String line;
                while ((line = isr.readLine()) != null) {
                    sb.append(line);
                }
                SLKDebug.d("GET Failed " + sb);
            } catch (IOException ex) {
                SLKDebug.e(ex.toString());
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        SLKDebug.e(ex.toString());
                        ex.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            SLKDebug.e(e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            SLKDebug.e(e.toString());
            e.printStackTrace();
        } finally {
            // The finally block disconnects on every path, including after a failure to parse.
            if (connection != null) {
                connection.disconnect();
                SLKDebug.d("Disconected");
            }
        }
    }

    /**
     * Threads are named "SLK" and run at minimum priority.
     */
    static class BackgroundThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new  Thread(runnable, "SLK");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}
