// Stand-in for the game's native code behind ChargeLimitSender's native methods (the engine is
// not rebuilt here): a Robolectric shadow that logs each call and its arguments under the tag
// "Native".
package jp.co.gu3.gacct;

import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(ChargeLimitSender.class)
public class ShadowChargeLimitSender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
    @Implementation
    protected void onSucceeded(int age, double[] acceptPrices, double[] rejectPrices) {
        Log.d("Native", "ChargeLimitSender.onSucceeded(" + age + ", " + Arrays.toString(acceptPrices) + ", " + Arrays.toString(rejectPrices) + ")");
    }

    @Implementation
    protected void onFailure(int status, String message) {
        Log.d("Native", "ChargeLimitSender.onFailure(" + status + ", " + message + ")");
    }
}
