/*
 * Stand-in for the device cloud's upload API (com.belnovel.mobile.V1ApiService): an HttpHandler
 * to mount at the "v1" context of a server; it stores the uploaded records in a DeviceCloudStore.
 *   POST <ctx>/organizations/{org}/users/{user}/{type}                      new record
 *   PUT  <ctx>/organizations/{org}/users/{user}/{type}/{id}                 update by id
 *   PUT  <ctx>/organizations/{org}/users/{user}/{type}/activity/{activity}  upsert by activity id
 *   POST <ctx>/organizations/{org}/users/{user}/{type}/{id}/media           image (multipart)
 * Each call needs an Authorization header; answers {"record": ...} or {"media": ...}.
 */
package devicecloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DeviceCloudHandler implements HttpHandler {
    public final DeviceCloudStore store;

    public DeviceCloudHandler(DeviceCloudStore store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.substring(path.indexOf("/organizations/") + 1).split("/");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (parts.length < 5 || !parts[0].equals("organizations") || !parts[2].equals("users")) {
                answer(exchange, 404, error("no such path"));
            } else if (auth == null || auth.isEmpty()) {
                answer(exchange, 401, error("no access token"));
            } else {
                handle(exchange, exchange.getRequestMethod(), parts[1], parts[3], parts[4], parts, body);
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    void handle(HttpExchange exchange, String method, String org, String user, String type, String[] parts, byte[] body) throws IOException {
        if (parts.length == 7 && parts[6].equals("media") && method.equals("POST")) {
            DeviceCloudStore.StoredRecord stored = store.find(org, user, "id", parts[5]);
            if (stored == null) {
                answer(exchange, 404, error("no such record"));
                return;
            }
            stored.media = body;
            JsonObject media = new JsonObject();
            media.addProperty("id", stored.id());
            media.addProperty("url", exchange.getRequestURI().getPath());
            JsonObject response = new JsonObject();
            response.add("media", media);
            answer(exchange, 201, response);
            return;
        }
        JsonObject record = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("record");
        DeviceCloudStore.StoredRecord replaced = null;
        if (method.equals("POST") && parts.length == 5) {
            // a record read again from a device comes with the same activity id
            if (record.has("activity_id") && !record.get("activity_id").isJsonNull()) {
                replaced = store.find(org, user, "activity_id", record.get("activity_id").getAsString());
            }
        } else if (method.equals("PUT") && parts.length == 6) {
            replaced = store.find(org, user, "id", parts[5]);
            if (replaced == null) {
                answer(exchange, 404, error("no such record"));
                return;
            }
        } else if (method.equals("PUT") && parts.length == 7 && parts[5].equals("activity")) {
            record.addProperty("activity_id", parts[6]);
            replaced = store.find(org, user, "activity_id", parts[6]);
        } else {
            answer(exchange, 405, error("not allowed"));
            return;
        }
        JsonObject response = new JsonObject();
        response.add("record", store.store(org, user, type, record, replaced).record);
        answer(exchange, replaced == null ? 201 : 200, response);
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    static void answer(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
