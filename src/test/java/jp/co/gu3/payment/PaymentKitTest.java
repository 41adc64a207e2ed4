/*
 * Drives PaymentKit's static billing API through the IabHelper of this document, whose setup
 * succeeds at once and whose store holds only what addProduct and addPurchase put there. The
 * callbacks logged under the "Native" tag are compared, in order, with expected strings.
 * PaymentKit keeps its helper, its orderedPurchases map and its processing lock in static fields,
 * so stop() disposes, clears and unlocks after every test. Reads go through natives(), which first
 * runs the main looper so posted callbacks are included; forgetNatives() does the same and then
 * drops what was logged, so a later comparison sees only newer calls.
 */
package jp.co.gu3.payment;

import static jp.co.gu3.LocalServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billing.util.Purchase;
import com.android.billing.util.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.gu3.LocalServer;
import jp.co.gu3.SLKFilter;
import jp.co.gu3.SendLogKit;
import jp.co.gu3.gacct.Client;
import jp.co.rennevan.samuraiunityplayeractivity.SamuraiUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaymentKitTest {
    private Activity activity;

    @Before
    public void start() {
        // Kept so that startPaymentRunsThePurchaseFlow can read the intents this activity started.
        activity = Robolectric.buildActivity(SamuraiUnityPlayerActivity.class).setup().get();
    }

    @After
    public void stop() {
        PaymentKit.dispose();
        // Delivered purchases are kept here by order id until consumed; clearing stops them from
        // being resent in the next test.
        PaymentKit.orderedPurchases.clear();
        PaymentKit.unlock();
    }

    /** The calls the stand-in native side has received so far. */
    private static List<String> natives() {
        // Runs what is queued on the main looper first, so callbacks posted there are logged
        // before the list is read.
        ShadowLooper.idleMainLooper();
        return ShadowLog.getLogsForTag("Native").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void forgetNatives() {
        ShadowLooper.idleMainLooper();
        // Draining before the reset matters: a callback still queued would otherwise be logged
        // after the reset and show up in the next comparison.
        ShadowLog.reset();
    }

    private static String purchaseJson(String orderId, String productId) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"token\"}";
    }

    private static Purchase purchase(String orderId, String productId) throws Exception {
        return new Purchase("inapp", purchaseJson(orderId, productId), "sig");
    }

    /**
     * The expected text of a purchaseSucceeded call: order id, product id, signature and the
     * Base64 of the purchase JSON in UTF-8, e.g. {GPA.1, gem_100, sig, Base64 of
     * purchaseJson("GPA.1", "gem_100")}.
     */
    private static String delivered(String orderId, String productId) {
        return "{" + orderId + ", " + productId + ", sig, "
                + Base64.getEncoder().encodeToString(purchaseJson(orderId, productId).getBytes(StandardCharsets.UTF_8)) + "}";
    }

    @Test
    public void setupSucceedsAndAddsThePaymentLogTag() throws Exception {
        LocalServer server = new LocalServer();
        // Initialized before init, since the test then reads the filter list that init leaves on
        // SendLogKit's logger.
        SendLogKit.initialize("app", "env", "device-1", server.url("/log"));
        try {
            PaymentKit.initWithResourceId("string/billing_public_key");
            // Exactly one call is expected, with the helper's setup message and the
            // SETUP_SUCCEEDED ordinal as the second argument.
            assertEquals(Arrays.asList("Delegate.callbackMessage(Setup successful., " + DelegateType.SETUP_SUCCEEDED.ordinal() + ")"), natives());
            // The logger and its filters list are private, hence reflection; the first filter must
            // match tags under paymentkit.
            List<SLKFilter> filters = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SendLogKit.class, "logger"), "filters");
            assertEquals("paymentkit.**", filters.get(0).getTagPattern());
            PaymentKit.dispose();
            assertNull(PaymentKit.IabHelper);
        } finally {
            SendLogKit.shutdown();
            server.stop();
        }
    }

    @Test
    public void queryInventoryReportsProductsAndResumesOwnedPurchases() throws Exception {
        // Before any init there is no helper, and the query is expected to fail with an empty
        // message.
        PaymentKit.queryInventory(new String[] {"gem_100"});
        assertEquals(Arrays.asList("Delegate.callbackMessage(, " + DelegateType.QUERY_INVENTORY_FAILED.ordinal() + ")"), natives());

        PaymentKit.init("");
        // 1990000 micros is expected to be reported as 1.99 (1990000 / 1000000), the title "Gems
        // (Samurai) (Game)" as plain "Gems", and the price string "JPY 120" unchanged.
        PaymentKit.IabHelper.addProduct(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"JPY 120\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"JPY\",\"title\":\"Gems (Samurai) (Game)\",\"description\":\"100 gems\"}"));
        PaymentKit.IabHelper.addPurchase(purchase("GPA.owned", "gem_owned"));
        forgetNatives();
        // not_offered has no product, so one updateProductDetails follows; the owned purchase is
        // then delivered and kept in orderedPurchases under its order id.
        PaymentKit.queryInventory(new String[] {"gem_100", "not_offered"});
        assertEquals(Arrays.asList("Delegate.updateProductDetails({gem_100, Gems, 100 gems, JPY 120, 1.99, JPY})",
                "Delegate.purchaseSucceeded(" + delivered("GPA.owned", "gem_owned") + ")"), natives());
        assertTrue(PaymentKit.orderedPurchases.containsKey("GPA.owned"));
    }

    @Test
    public void startPaymentRunsThePurchaseFlow() throws Exception {
        PaymentKit.init("");
        forgetNatives();
        // In this mode startPayment is expected to start InAppBillingActivity with the product id
        // and payload as extras instead of running the flow at once.
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_NEW_ACTIVITY);
        PaymentKit.startPayment("gem_100", "payload-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("gem_100", started.getStringExtra("productId"));
        assertEquals("payload-1", started.getStringExtra("payload"));
        // Building the started activity runs the flow; with no purchase for gem_100 it fails with
        // "Unpaid: gem_100", and the activity finishes after purchaseFinished(false).
        assertTrue(Robolectric.buildActivity(InAppBillingActivity.class, started).setup().get().isFinishing());
        assertEquals(Arrays.asList("Delegate.callbackMessage(Unpaid: gem_100, " + DelegateType.PURCHASE_FAILED.ordinal() + ")",
                "Delegate.purchaseFinished(false)"), natives());

        // Here the flow runs without a new activity, and the purchase added next lets it succeed.
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_MAIN_ACTIVITY);
        PaymentKit.IabHelper.addPurchase(purchase("GPA.1", "gem_100"));
        forgetNatives();
        PaymentKit.startPayment("gem_100");
        // The second call comes while GPA.1 is still unverified, so the expected answer is
        // PURCHASE_ALREADY_OWNED instead of a second delivery.
        PaymentKit.startPayment("gem_100");
        assertEquals(Arrays.asList("Delegate.purchaseSucceeded(" + delivered("GPA.1", "gem_100") + ")", "Delegate.purchaseFinished(true)",
                "Delegate.callbackMessage(gem_100, " + DelegateType.PURCHASE_ALREADY_OWNED.ordinal() + ")"), natives());
    }

    @Test
    public void verifiedPurchaseIsConsumedAndNotResent() throws Exception {
        PaymentKit.init("");
        PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_MAIN_ACTIVITY);
        PaymentKit.IabHelper.addPurchase(purchase("GPA.1", "gem_100"));
        PaymentKit.startPayment("gem_100");
        forgetNatives();
        // Right after a delivery the first resume sends nothing, and the next one delivers the
        // pending purchase again.
        PaymentKit.resumePayment();
        assertEquals("just delivered", 0, natives().size());
        PaymentKit.resumePayment();
        assertEquals(Arrays.asList("Delegate.purchaseSucceeded(" + delivered("GPA.1", "gem_100") + ")"), natives());

        // With the processing flag set, resume delivers nothing and the count stays at 1; after
        // unlock it rises to 2.
        PaymentKit.isProcessing = true;
        PaymentKit.resumePayment();
        assertEquals(1, natives().size());
        PaymentKit.unlock();
        PaymentKit.resumePayment();
        assertEquals(2, natives().size());

        LocalServer server = new LocalServer();
        server.body = "{\"success_transaction_id\": \"GPA.1\", \"current_free_coin\": 1, \"current_paid_coin\": 2,"
                + " \"additional_free_coin\": 3, \"additional_paid_coin\": 4}";
        // A successful verify through Client is expected to consume the purchase and empty
        // orderedPurchases; await polls until that happens.
        Client.sendVerify(3, server.url("/gacct/verify"), "token-1", "GPA.1", "gem_100", "JPY", 120, "signed", "sig");
        await(() -> PaymentKit.orderedPurchases.isEmpty());
        server.stop();
        int calls = natives().size();
        // Once the purchase is consumed nothing is pending, so resume adds no call.
        PaymentKit.resumePayment();
        assertEquals(calls, natives().size());
    }
}
