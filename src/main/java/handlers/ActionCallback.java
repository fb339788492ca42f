/*
 * Base result callback that logs the answer at DEBUG on success and at ERROR otherwise, under the
 * tag ActionCallback.
 */
package handlers;

import android.util.Log;

public class ActionCallback {
    public void onResult(boolean success, String answer) {
        Log.println(success ? Log.DEBUG : Log.ERROR, "ActionCallback", answer);
    }
}
