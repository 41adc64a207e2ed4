/*
 * Runs the GACCT Client's static senders against a LocalServer created fresh for each test, then
 * checks two things: the HTTP request the server recorded (method, headers, query, JSON body) and
 * the callback text logged under the "Native" tag. The callback is not there when a send call
 * returns, so each test waits through nativeCall or await before it reads the last request. The
 * static user agent is cleared after every test so a value set by one test never reaches another
 * test's requests.
 */
package jp.co.gu3.gacct;

import static jp.co.gu3.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.gu3.LocalServer;
import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // Takes SamuraiUnityPlayerActivity through create, start and resume before the server is
        // created, so each test runs with a live activity.
        Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup();
        server = new LocalServer();
    }

    @After
    public void stop() {
        // userAgent is static on AbstractSender, so without this reset the value set in
        // setUserAgentIsSentWithLaterRequests would also be sent by later tests.
        AbstractSender.userAgent = null;
        server.stop();
    }

    /** Waits for the stand-in native side to receive a call that starts with prefix. */
    private static String nativeCall(String prefix) throws Exception {
        // A one-slot array, because the lambda below may only capture effectively final locals yet
        // must hand the found message back.
        String[] call = {null};
        await(() -> {
            // Each poll rescans every "Native" log from the start and keeps the first match, so a
            // prefix that also fits an earlier message returns that earlier one; tests that expect
            // a second callback from the same sender pass a longer prefix such as
            // "ChargeLimitSender.onFailure(500, ".
            ShadowLog.getLogsForTag("Native").stream().filter(l -> l.msg.startsWith(prefix)).findFirst().ifPresent(l -> call[0] = l.msg);
            return call[0] != null;
        });
        return call[0];
    }

    private LocalServer.Request request() {
        // The newest recorded request; with none recorded the index is -1 and get throws, so
        // callers read it only after a callback or an await shows the request was answered.
        return server.requests.get(server.requests.size() - 1);
    }

    @Test
    public void setUserAgentIsSentWithLaterRequests() throws Exception {
        Client.setUserAgent("Game/1.0");
        Client.sendAge(3, server.url("/gacct/age"), "token-1", 2000, 2, 29);
        // Only waits, so that the request is recorded before its header is read; which callback
        // arrives is not checked.
        nativeCall("AgeSender.");
        assertEquals("Game/1.0", request().headers.getFirst("User-Agent"));
    }

    @Test
    public void sendAgePostsTheBirthDate() throws Exception {
        // 29 February 2000 is a real leap day; the three parts travel as separate integers, not as
        // one date string.
        Client.sendAge(3, server.url("/gacct/age"), "token-1", 2000, 2, 29);
        assertEquals("AgeSender.onSucceeded()", nativeCall("AgeSender."));
        assertEquals("POST", request().method);
        assertEquals("3", request().headers.getFirst("X-GACCT-Version"));
        assertEquals("android", request().headers.getFirst("X-Gumi-Device-Platform"));
        // The token is sent after a "gumi " scheme prefix.
        assertEquals("gumi token-1", request().headers.getFirst("Authorization"));
        JSONObject body = new JSONObject(request().body);
        assertEquals(2000, body.getInt("birth_year"));
        assertEquals(2, body.getInt("birth_month"));
        assertEquals(29, body.getInt("birth_day"));
    }

    @Test
    public void sendChargeLimitHandsBackAcceptedAndRejectedPrices() throws Exception {
        server.body = "{\"age\": 17, \"accept_prices\": [120, 480], \"reject_prices\": [10000]}";
        Client.sendChargeLimit(3, server.url("/gacct/charge_limit"), "token-1", "JPY", new double[] {120, 480});
        // The reply's integer prices come back as doubles, so 120 is reported as 120.0, with
        // accepted and rejected prices as two separate lists.
        assertEquals("ChargeLimitSender.onSucceeded(17, [120.0, 480.0], [10000.0])", nativeCall("ChargeLimitSender."));
        assertEquals("GET", request().method);
        // Each price of the array becomes its own price parameter, in array order and written as a
        // double: {120, 480} gives price=120.0&price=480.0 after currency=JPY.
        assertEquals("/gacct/charge_limit?currency=JPY&price=120.0&price=480.0", request().uri);
    }

    @Test
    public void sendVerifyHandsBackCoinsAndThePurchase() throws Exception {
        server.body = "{\"success_transaction_id\": \"GPA.1\", \"current_free_coin\": 1, \"current_paid_coin\": 2,"
                + " \"additional_free_coin\": 3, \"additional_paid_coin\": 4}";
        Client.sendVerify(3, server.url("/gacct/verify"), "token-1", "GPA.1", "gem_100", "JPY", 120, "signed", "signature");
        // Argument order of the callback: current free, current paid, additional free and
        // additional paid coins from the reply, then the product id and the transaction id, here
        // 1, 2, 3, 4, gem_100, GPA.1.
        assertEquals("VerifySender.onSucceeded(1, 2, 3, 4, gem_100, GPA.1)", nativeCall("VerifySender."));
        JSONObject body = new JSONObject(request().body);
        assertEquals("signed", body.getString("signed_data"));
        assertEquals("signature", body.getString("signature"));
        assertEquals(120, body.getDouble("price"), 0);
        assertEquals("JPY", body.getString("currency"));

        // With a null currency the body carries neither price nor currency, even though a price of
        // 120 is passed, yet it still has the signed data.
        Client.sendVerify(3, server.url("/gacct/verify"), "token-1", "GPA.2", "gem_100", null, 120, "signed", "signature");
        // No callback is awaited here, so the wait is on the request count; afterwards request()
        // returns this second request.
        await(() -> server.requests.size() == 2);
        body = new JSONObject(request().body);
        assertFalse(body.has("price") || body.has("currency"));
        assertTrue(body.has("signed_data"));
    }

    @Test
    public void bodiesKeepNonLatinText() throws Exception {
        // Japanese text inside signed_data must reach the server unchanged, character for
        // character.
        Client.sendVerify(3, server.url("/gacct/verify"), "token-1", "GPA.1", "gem_100", "JPY", 120, "{\"title\":\"ジェム 100個\"}", "signature");
        await(() -> server.requests.size() == 1);
        assertEquals("{\"title\":\"ジェム 100個\"}", new JSONObject(request().body).getString("signed_data"));
    }

    @Test
    public void failuresReachNativeOnFailure() throws Exception {
        // A 200 reply whose JSON sets is_error still ends in onFailure, carrying the HTTP status
        // 200 and the reasons text.
        server.body = "{\"is_error\": true, \"reasons\": \"under age\"}";
        Client.sendAge(3, server.url("/gacct/age"), "token-1", 2020, 1, 1);
        assertEquals("AgeSender.onFailure(200, under age)", nativeCall("AgeSender."));

        server.status = 503;
        Client.sendChargeLimit(3, server.url("/gacct/charge_limit"), "token-1", "JPY", new double[] {120});
        // For a 503 the expected message is the status followed by "Unknown Error (Json Not
        // Found)", although the body set above is still JSON.
        assertEquals("ChargeLimitSender.onFailure(503, 503 Unknown Error (Json Not Found))", nativeCall("ChargeLimitSender.onFailure(503"));

        server.status = 200;
        // A 200 reply that lacks accept_prices and reject_prices is expected to fail with code
        // 500; only that prefix is checked, not the message.
        server.body = "{\"age\": 17}";
        Client.sendChargeLimit(3, server.url("/gacct/charge_limit"), "token-1", "JPY", new double[] {120});
        nativeCall("ChargeLimitSender.onFailure(500, ");

        // With the server stopped the request cannot connect, and the failure is expected with
        // code 0 and the same fallback message.
        server.stop();
        Client.sendVerify(3, server.url("/gacct/verify"), "token-1", "GPA.1", "gem_100", "JPY", 120, "signed", "signature");
        assertEquals("VerifySender.onFailure(0, 0 Unknown Error (Json Not Found))", nativeCall("VerifySender."));
    }
}
