package jp.co.gu3;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One log as it is stored and sent. The payload stays a nested object, so its keys never clash
 * with the log's own fields.
 */
public class SLKLog {
    private final String tag;
    private final Date time;
    private final int level;
    private final String message;
    private final Map<String, String> payload;

    public SLKLog(String tag, Date time, int level, String message, Map<String, String> payload) {
        this.tag = tag;
        this.time = time;
        this.level = level;
        this.message = message;
        this.payload = payload;
    }

    /**
     * "time" is in seconds since the epoch.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag);
            json.put("time", time.getTime() / 1000);
            json.put("level", level);
            json.put("message", message);
            json.put("payload", new JSONObject(payload));
        } catch (JSONException e) {
            SLKDebug.e(e.toString());
        }
        return json;
    }
}
