/*
 * Tests SendLogKit end to end against a LocalServer. Each test initializes the kit with a tag
 * setting and posts logs. It then awaits requests at the server or checks the logger's filters and
 * the file storage directly. Every test starts with a fresh activity and server, and the @After
 * method shuts the kit down and stops the server. Private state is reached through
 * ReflectionHelpers by the names logger and filters, so renaming those fields breaks these tests.
 */
package jp.co.gu3;

import static jp.co.gu3.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.gu3.storage.SLKFileStorage;
import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SendLogKitTest {
    private Activity activity;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // storedLogs reaches the storage through this activity's application context.
        activity = Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup().get();
        server = new LocalServer();
    }

    @After
    public void stop() {
        // Shutting the kit down here lets the next test initialize it again.
        SendLogKit.shutdown();
        server.stop();
    }

    private long storedLogs(String tagPattern) {
        // A separate SLKFileStorage over the same files directory sees what the kit stored,
        // because the batches live on disk, not in an instance.
        return new SLKFileStorage(activity.getApplicationContext()).getCount(tagPattern);
    }

    private static List<SLKFilter> filters() {
        // Reads the private logger's filters list, in the order addTagSetting added the filters.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SendLogKit.class, "logger"), "filters");
    }

    private JSONObject sentLog(int request, int index) throws Exception {
        // Parses the body of request number request as the JSON array of logs and returns the
        // entry at index.
        return new JSONArray(server.requests.get(request).body).getJSONObject(index);
    }

    @Test
    public void postedLogsReachTheServerInOneBatchAndLeaveStorage() throws Exception {
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("game.**", 3, 0.2, 2, 0);
        // The three postLog forms are key and value, plain text, and a map; each ends up inside
        // one payload object.
        SendLogKit.postLog("key", "value", "game.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("text", "game.b", SendLogKit.LL_WARNING);
        SendLogKit.postLog(Collections.singletonMap("score", "10"), "game.c.d", SendLogKit.LL_ERROR);

        // Three logs against a buffer limit of 3 fill one batch, so exactly one request is
        // expected; storage must also be empty, since delete follows the success.
        await(() -> server.requests.size() == 1 && storedLogs("game.**") == 0);
        assertEquals("POST", server.requests.get(0).method);
        assertEquals(3, new JSONArray(server.requests.get(0).body).length());
        JSONObject first = sentLog(0, 0);
        // The sent tag is app.env.client. followed by the posted tag.
        assertEquals("app.env.client.game.a", first.getString("tag"));
        assertEquals(SendLogKit.LL_INFO, first.getInt("level"));
        // The log's message field carries the device ID, while the posted content lives in
        // payload.
        assertEquals("device-1", first.getString("message"));
        assertEquals("value", first.getJSONObject("payload").getString("key"));
        // time is in seconds; the 10 s delta allows for the await.
        assertEquals(System.currentTimeMillis() / 1000, first.getLong("time"), 10);
        // Plain text is placed in the payload under the key message.
        assertEquals("text", sentLog(0, 1).getJSONObject("payload").getString("message"));
        assertEquals(SendLogKit.LL_WARNING, sentLog(0, 1).getInt("level"));
        assertEquals("app.env.client.game.c.d", sentLog(0, 2).getString("tag"));
        assertEquals("10", sentLog(0, 2).getJSONObject("payload").getString("score"));
    }

    @Test
    public void failedSendsKeepTheLogsUntilTheServerAcceptsThem() throws Exception {
        // Every send fails with 500 until the status is changed.
        server.status = 500;
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("retry", 3, 0.2, 2, 0);
        SendLogKit.postLog("kept", "retry", SendLogKit.LL_INFO);

        // With a retry max of 2, the first try plus two retries make three requests; the sleep
        // then confirms that no fourth one arrives.
        await(() -> server.requests.size() == 3);
        Thread.sleep(800);
        assertEquals("one try and retryMax more", 3, server.requests.size());
        // The failed log stays on disk for the next start.
        assertEquals(1, storedLogs("retry"));

        // after a restart the stored log goes out once the server accepts it
        SendLogKit.shutdown();
        server.status = 200;
        // A new initialize with the same tag setting picks the stored batch up again, so the
        // fourth request carries the same body as the first.
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("retry", 3, 0.2, 2, 0);
        await(() -> server.requests.size() == 4 && storedLogs("retry") == 0);
        assertEquals(server.requests.get(0).body, server.requests.get(3).body);
    }

    @Test
    public void tagPatternsMatchAsDocumented() {
        // ** matches any number of dot-separated parts, none included, and captures them joined; *
        // matches exactly one part; a literal pattern must equal the tag and captures null.
        assertEquals("ui.click", SLKLogger.matchesTag("app.ui.click", "app.**").getCapturedString());
        assertEquals("", SLKLogger.matchesTag("app", "app.**").getCapturedString());
        assertEquals("app.ui", SLKLogger.matchesTag("app.ui", "**").getCapturedString());
        assertFalse(SLKLogger.matchesTag("app", "app.ui.**").getMatched());
        assertFalse(SLKLogger.matchesTag("web.ui", "app.**").getMatched());
        assertEquals("ui", SLKLogger.matchesTag("app.ui", "app.*").getCapturedString());
        assertFalse(SLKLogger.matchesTag("app.ui.click", "app.*").getMatched());
        assertFalse(SLKLogger.matchesTag("web.ui", "app.*").getMatched());
        assertTrue(SLKLogger.matchesTag("app.ui", "app.ui").getMatched());
        assertNull(SLKLogger.matchesTag("app.ui", "app.ui").getCapturedString());
        // Parts compare whole, so ui does not match uix.
        assertFalse(SLKLogger.matchesTag("app.ui", "app.uix").getMatched());
    }

    @Test
    public void filtersApplyThresholdsDeviceIdAndBackground() throws Exception {
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        // With the threshold at LL_WARNING, a log below it is dropped when posted.
        SendLogKit.addTagSetting("f.*", 5, 0.2, 2, SendLogKit.LL_WARNING);
        SendLogKit.postLog("under the threshold", "f.a", SendLogKit.LL_INFO);
        SendLogKit.postLog("at the threshold", "f.a", SendLogKit.LL_WARNING);
        // The filter is looked up by its registered pattern text, so f.a changes nothing here even
        // though it matches f.*.
        SendLogKit.setLogLevelThreshold("f.a", SendLogKit.LL_DEBUG);
        SendLogKit.postLog("not the registered pattern", "f.a", SendLogKit.LL_INFO);
        SendLogKit.setLogLevelThreshold("f.*", SendLogKit.LL_INFO);
        // The device ID is taken when a log is posted, so the earlier log keeps device-1.
        SendLogKit.setDeviceID("device-2");
        SendLogKit.postLog("lowered", "f.b", SendLogKit.LL_INFO);
        // Nothing is sent while in the background; the 1.5 s sleep, far past the 0.2 interval,
        // shows that no request went out.
        SendLogKit.didEnterBackGround();

        Thread.sleep(1500);
        assertEquals(0, server.requests.size());
        // Back in the foreground, the two kept logs go out in one request.
        SendLogKit.willEnterForeGround();
        await(() -> server.requests.size() == 1);
        assertEquals(2, new JSONArray(server.requests.get(0).body).length());
        assertEquals("at the threshold", sentLog(0, 0).getJSONObject("payload").getString("message"));
        assertEquals("device-1", sentLog(0, 0).getString("message"));
        assertEquals("lowered", sentLog(0, 1).getJSONObject("payload").getString("message"));
        assertEquals("device-2", sentLog(0, 1).getString("message"));
    }

    @Test
    public void clearEmptiesStorage() throws Exception {
        // Failing sends plus a retry max of 0 keep the log on disk for clear to remove.
        server.status = 500;
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("c", 5, 0.2, 0, 0);
        SendLogKit.postLog("x", "c", SendLogKit.LL_INFO);
        await(() -> storedLogs("c") == 1);
        SendLogKit.clear();
        assertEquals(0, storedLogs("c"));
    }

    @Test
    public void configFileChangesMatchingFilters() throws Exception {
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("cfg.*", 5, 0.2, 2, 0);
        SendLogKit.addTagSetting("other", 5, 0.2, 2, 0);
        // Keys as the config reader takes them, retyr_max and log_Level_threshold included; cfg.x
        // matches the filter cfg.*, so only that filter changes.
        server.body = "{\"cfg.x\": {\"send\": false, \"buffer_limit\": 7, \"interval\": 0.3, \"retyr_max\": 5, \"log_Level_threshold\": 3}}";
        SendLogKit.downloadConfigFile(server.url("/config.json"));

        // Checked with no await, so downloadConfigFile has applied the config by the time it
        // returns.
        SLKFilter changed = filters().get(0);
        assertFalse(changed.getEnable());
        assertEquals(3, changed.getLogLevelThreshold());
        assertEquals(7, changed.getWriter().logLimit);
        // interval sets both the writer's write interval and the sender's flush interval.
        assertEquals(0.3, changed.getWriter().writeInterval, 0);
        assertEquals(0.3, changed.getSender().flushInterval, 0);
        assertEquals(5, changed.getSender().maxRetryCount);
        SLKFilter other = filters().get(1);
        assertTrue(other.getEnable());
        assertEquals(5, other.getWriter().logLimit);

        // A non-2xx answer leaves the filters unchanged, even though this body would re-enable
        // cfg.x.
        server.status = 404;
        server.body = "{\"cfg.x\": {\"send\": true}}";
        SendLogKit.downloadConfigFile(server.url("/config.json"));
        assertFalse(changed.getEnable());
    }

    @Test
    public void callsAreGuarded() throws Exception {
        // Clearing the static logger makes the kit act as if it was never initialized.
        ReflectionHelpers.setStaticField(SendLogKit.class, "logger", null);
        SendLogKit.postLog("before initialize", "g", SendLogKit.LL_INFO);
        assertEquals("Not Initialized", ShadowLog.getLogsForTag("SendLogKit").get(1).msg);

        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        SendLogKit.addTagSetting("g", 5, 0.2, 2, 0);
        // An empty key, empty value, empty map and empty tag are each rejected before buffering,
        // so the buffer stays empty.
        SendLogKit.postLog("", "value", "g", SendLogKit.LL_INFO);
        SendLogKit.postLog("key", "", "g", SendLogKit.LL_INFO);
        SendLogKit.postLog(new HashMap<String, String>(), "g", SendLogKit.LL_INFO);
        SendLogKit.postLog("no tag", "", SendLogKit.LL_INFO);
        assertTrue(filters().get(0).getWriter().buffer.isEmpty());

        // This log is buffered, but shutdown comes before its interval ends, and the server then
        // sees no request within 1.5 s.
        SendLogKit.postLog("shut down before it is sent", "g", SendLogKit.LL_INFO);
        SendLogKit.shutdown();
        // Reset so that the next get(1) counts only lines from the post after shutdown.
        ShadowLog.reset();
        SendLogKit.postLog("after shutdown", "g", SendLogKit.LL_INFO);
        assertEquals("Not Initialized", ShadowLog.getLogsForTag("SendLogKit").get(1).msg);
        Thread.sleep(1500);
        assertEquals(0, server.requests.size());

        // An empty server URL still initializes the kit but turns logging off, so posts never
        // reach the buffer.
        SendLogKit.initialize("app", "env", "device-1", "");
        SendLogKit.addTagSetting("g", 5, 0.2, 2, 0);
        SendLogKit.postLog("logging is off", "g", SendLogKit.LL_INFO);
        assertTrue(filters().get(0).getWriter().buffer.isEmpty());
    }
}
