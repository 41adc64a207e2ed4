package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs one purchase flow for PaymentKit.startPayment in LAUNCH_NEW_ACTIVITY mode.
 */
public class InAppBillingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The flow may end at once; nothing is left to wait for then.
		if (!PaymentKit.launchPurchaseFlow(this, intent.getStringExtra("productId"), intent.getStringExtra("payload"))
				|| !PaymentKit.isProcessing) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PaymentKit.handleActivityResult(requestCode, resultCode, data);
		finish();
	}
}
