// Stand-in for the game's native code behind VerifySender's native methods (the engine is not
// rebuilt here): a Robolectric shadow that logs each call and its arguments under the tag "Native".
package jp.co.gu3.gacct;

import android.util.Log;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(VerifySender.class)
public class ShadowVerifySender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
    @Implementation
    protected void onSucceeded(int currentFreeCoin, int currentPaidCoin, int additionalFreeCoin, int additionalPaidCoin, VerifyData data) {
        Log.d("Native", "VerifySender.onSucceeded(" + currentFreeCoin + ", " + currentPaidCoin + ", " + additionalFreeCoin + ", "
                + additionalPaidCoin + ", " + data.productId + ", " + data.orderId + ")");
    }

    @Implementation
    protected void onFailure(int status, String message) {
        Log.d("Native", "VerifySender.onFailure(" + status + ", " + message + ")");
    }
}
