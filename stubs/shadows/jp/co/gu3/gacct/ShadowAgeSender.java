// Stand-in for the game's native code behind AgeSender's native methods (the engine is not
// rebuilt here): a Robolectric shadow that logs each call and its arguments under the tag "Native".
package jp.co.gu3.gacct;

import android.util.Log;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Implements(AgeSender.class)
public class ShadowAgeSender extends ShadowPausedAsyncTask<Object, Integer, JSONObject> {
    @Implementation
    protected void onSucceeded() {
        Log.d("Native", "AgeSender.onSucceeded()");
    }

    @Implementation
    protected void onFailure(int status, String message) {
        Log.d("Native", "AgeSender.onFailure(" + status + ", " + message + ")");
    }
}
