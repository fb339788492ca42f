package actions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;

import bridge.BridgeInfo;
import handlers.ActionCallback;

public final class ActionExecutor {
    public static void switchDevice(BridgeInfo bridge, String deviceUid, boolean on, ActionCallback callback) {
        put(bridge, "/devices/" + deviceUid, new JSONObject(Collections.singletonMap("on", on)), callback);
    }

    public static void runScene(BridgeInfo bridge, String sceneId, ActionCallback callback) {
        put(bridge, "/scenes/" + sceneId, new JSONObject(Collections.singletonMap("run", true)), callback);
    }

    private static void put(BridgeInfo bridge, String path, JSONObject body, ActionCallback callback) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://" + bridge.ip + path).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                // Any 2xx code counts as success, e.g. 204/100 == 2 but 404/100 == 4; the answer
                // is the code plus the message. Only an IOException becomes a failed result, and
                // it carries the exception text.
                callback.onResult(connection.getResponseCode() / 100 == 2,
                        connection.getResponseCode() + " " + connection.getResponseMessage());
            } catch (IOException e) {
                callback.onResult(false, e.toString());
            }
        }).start();
    }
}
