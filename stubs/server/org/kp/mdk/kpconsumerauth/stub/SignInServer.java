/*
 * Stand-in for the sign-in (identity) service that kpconsumerauth talks to. It is a plain stand-in,
 * not a rebuild: HTTPS on 127.0.0.1:18081 with a certificate made for the tests
 * (stubs/server/signin-test.p12), users from stubs/server/signin-users.json, and only the calls the
 * library makes: token login and logout, the interrupt PUT, both keep-alives, secret questions, the
 * user-ID lookup and the forgot-password and registration web pages.
 */
package org.kp.mdk.kpconsumerauth.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInServer {
    public static final int PORT = 18081;
    private static final String STUBS = "stubs/server/";

    private final JsonObject data;
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** Live sessions: ssosession token, and pre-login X-sessionId, to user ID. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> pendingSessions = new ConcurrentHashMap<>();
    private HttpsServer server;
    /** The port is fixed: a stand-in that another Robolectric sandbox of this run started is stopped first. */
    private static final String PORT_HOLDER = "stubs.signin.running";
    private final Runnable stopper = this::stop;
    public volatile int logoutCount;
    public volatile int keepAliveCount;

    public SignInServer() throws IOException {
        String json = new String(Files.readAllBytes(new File(STUBS + "signin-users.json").toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("userId").getAsString(), user.getAsJsonObject());
        }
    }

    public SignInServer start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STUBS + "signin-test.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        Object running = System.getProperties().get(PORT_HOLDER);
        if (running instanceof Runnable) ((Runnable) running).run();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        System.getProperties().put(PORT_HOLDER, stopper);
        return this;
    }

    public void stop() {
        if (System.getProperties().remove(PORT_HOLDER, stopper)) server.stop(0);
    }

    /** The user record, as changed by interrupts (password, remaining interrupts). */
    public JsonObject user(String userId) {
        return users.get(userId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/es/", "/");
            String method = ex.getRequestMethod();
            if (path.equals("/care/v2.0/token") && method.equals("GET")) {
                login(ex);
            } else if (path.equals("/care/v2.0/token") && method.equals("DELETE")) {
                logoutCount++;
                sessions.remove(String.valueOf(ex.getRequestHeaders().getFirst("ssosession")));
                send(ex, 200, "application/json", "{}");
            } else if (path.endsWith("/user/v1.0/interrupt") && method.equals("PUT")) {
                interrupt(ex);
            } else if (path.equals("/care/idm/v1.0/keepalive")) {
                keepAliveCount++;
                String sessionId = ex.getRequestHeaders().getFirst("X-sessionId");
                if (sessionId != null && pendingSessions.containsKey(sessionId)) {
                    ex.getResponseHeaders().add("X-sessionId", sessionId);
                    send(ex, 200, "text/plain", "ok");
                } else {
                    send(ex, 401, "text/plain", "unknown session");
                }
            } else if (path.equals("/health/mycare/consumer/keepalive")) {
                keepAliveCount++;
                String token = cookie(ex, "ObSSOCookie");
                if (token != null && sessions.containsKey(token)) {
                    // The library reads the session's ssosession cookie after each keep-alive.
                    ex.getResponseHeaders().add("Set-Cookie", "ssosession=" + token + "; Path=/");
                    send(ex, 200, "text/plain", "ok");
                } else {
                    send(ex, 401, "text/plain", "session expired");
                }
            } else if (path.equals("/care/v2.0/secretquestions")) {
                send(ex, 200, "application/json", data.get("secretQuestions").toString());
            } else if (path.equals("/care/v2.0/user/id")) {
                userId(ex);
            } else if (path.equals("/forgot-password.mobile.html")) {
                send(ex, 200, "text/html", page("Forgot password", "Enter your user ID to reset your password.",
                        "/exittomobilenative/signon?fpsuccess=true", "Reset password"));
            } else if (path.equals("/register.mobile.html")) {
                send(ex, 200, "text/html", page("Register", "Create your account.",
                        "/exittomobilenative/register", "Done"));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] pair = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject user = pair.length == 2 ? users.get(pair[0]) : null;
        if (user == null || !user.get("password").getAsString().equals(pair[1])) {
            send(ex, 401, "application/json", "{\"success\":false,\"failureInfo\":{\"accountlocked\":false,"
                    + "\"authenticationfailed\":true,\"unauthorized\":true,\"errorMsg\":\"invalid credentials\"}}");
            return;
        }
        if (user.get("locked").getAsBoolean()) {
            send(ex, 401, "application/json", "{\"success\":false,\"failureInfo\":{\"accountlocked\":true,"
                    + "\"errorCode\":\"ACCOUNT_LOCKED\",\"authenticationfailed\":true,\"unauthorized\":true}}");
            return;
        }
        if (user.has("userType")) {
            send(ex, 401, "application/json", "{\"success\":false,\"userType\":" + user.get("userType") + "}");
            return;
        }
        answerWithSession(ex, pair[0], user);
    }

    /** A user with interrupts gets a pre-login session (no ssosession); otherwise a signed-in one. */
    private void answerWithSession(HttpExchange ex, String userId, JsonObject user) throws IOException {
        JsonArray interrupts = user.getAsJsonArray("interrupts");
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("user", user.get("user"));
        body.add("interruptList", interrupts);
        if (interrupts.size() > 0) {
            String sessionId = UUID.randomUUID().toString();
            pendingSessions.put(sessionId, userId);
            ex.getResponseHeaders().add("X-sessionId", sessionId);
            ex.getResponseHeaders().add("SessionToken", UUID.randomUUID().toString());
        } else {
            String token = UUID.randomUUID().toString();
            sessions.put(token, userId);
            ex.getResponseHeaders().add("ssosession", token);
            ex.getResponseHeaders().add("Set-Cookie", "ObSSOCookie=" + token + "; Path=/");
        }
        send(ex, 200, "application/json", body.toString());
    }

    /** Answers the user's first pending interrupt; the client then signs in again. */
    private void interrupt(HttpExchange ex) throws IOException {
        String sessionId = ex.getRequestHeaders().getFirst("X-sessionId");
        String token = ex.getRequestHeaders().getFirst("ssosession");
        String userId = sessionId == null ? null : pendingSessions.get(sessionId);
        if (userId == null && token != null) userId = sessions.get(token);
        if (userId == null) {
            send(ex, 401, "application/json", "{\"success\":false}");
            return;
        }
        JsonObject request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject user = users.get(userId);
        if (request.has("requestMetaData")) {
            JsonObject answer = request.getAsJsonArray("requestMetaData").get(0).getAsJsonObject();
            if (answer.has("password")) user.addProperty("password", answer.get("password").getAsString());
            if (answer.has("emailAddress")) user.getAsJsonObject("user").add("email", answer.get("emailAddress"));
        }
        JsonArray interrupts = user.getAsJsonArray("interrupts");
        if (interrupts.size() > 0) interrupts.remove(0);
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("user", user.get("user"));
        body.add("interruptList", new JsonArray());
        send(ex, 200, "application/json", body.toString());
    }

    private void userId(HttpExchange ex) throws IOException {
        for (JsonObject user : users.values()) {
            if (user.get("lastName").getAsString().equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("X-lastname")))
                    && user.get("dob").getAsString().equals(ex.getRequestHeaders().getFirst("X-dob"))
                    && user.get("region").getAsString().equals(ex.getRequestHeaders().getFirst("X-regioncode"))
                    && user.get("mrn").getAsString().equals(ex.getRequestHeaders().getFirst("X-mrn"))) {
                send(ex, 200, "application/json", "{\"userid\":" + new Gson().toJson(user.get("userId").getAsString()) + "}");
                return;
            }
        }
        send(ex, 200, "application/json", "{\"errors\":{\"error\":[{\"code\":\"forgotuserid.usernotfound\","
                + "\"message\":\"No user matches these details\"}]}}");
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static String page(String title, String text, String exitPath, String button) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
                + "</p><a href=\"" + exitPath + "\">" + button + "</a></body></html>";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on its own until the process ends. */
    public static void main(String[] args) throws Exception {
        new SignInServer().start();
        System.out.println("sign-in stand-in on https://127.0.0.1:" + PORT);
    }
}
