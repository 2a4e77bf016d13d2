package registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's device-registration server, which can't be had here: a small server on
 * the JDK's HttpServer that takes POST /api-user/ with the JSON ServerRegistrar sends, keeps the
 * devices by gcm_regid and answers with the stored record and the number of devices.
 * Start: see README (port 8089 by default, the app's server_url).
 */
public class RegistrationServer {

    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api-user/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored record of a device, or null. */
    public JSONObject device(String registrationId) {
        return devices.get(registrationId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                reply = error("POST only");
            } else {
                JSONObject device = new JSONObject(read(exchange.getRequestBody()));
                String id = device.optString("gcm_regid");
                if (id.isEmpty()) {
                    status = 400;
                    reply = error("gcm_regid missing");
                } else {
                    devices.put(id, device);
                    reply = new JSONObject().put("device", device).put("devices", devices.size()).toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("not JSON");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new RegistrationServer(port).start();
        System.out.println("Registration server on http://localhost:" + port + "/api-user/");
    }
}
