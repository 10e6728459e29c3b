/*
 * Stand-in for the glucose-meter SDK's licence server (com.fenvevik.devicesync, RetrofitClient's
 * base URL, GET mck/v1/license/bundleId). It always refuses: every request gets 403 and no
 * licence. It listens on 127.0.0.1:18082 only and keeps the paths it was asked for.
 */
package stubs.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer {

    public static final int PORT = 18082;

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
    }

    public static LicenceServer start() throws IOException {
        LicenceServer licenceServer = new LicenceServer();
        licenceServer.server.start();
        return licenceServer;
    }

    public void stop() {
        server.stop(0);
    }
}
