// Stand-in for the bridge on 127.0.0.1: keeps PUT /devices/{uid} {"on":..} and /scenes/{id} {"run":..}
package bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeServer {
    public final Map<String, Boolean> state = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BridgeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 404;
        if (path.matches("/(devices|scenes)/[^/]+")) {
            try {
                state.put(path.substring(1), new JSONObject(new String(body, "UTF-8")).getBoolean(path.startsWith("/d") ? "on" : "run"));
                status = 200;
            } catch (JSONException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        exchange.getResponseBody().write(status == 200 ? body : new byte[0]);
        exchange.close();
    }
}
