/*
 * Starts the stand-ins for the app's three servers on one local port: LoginServer and
 * DetailsServer (app.service.example and the www.portal.example images) and FormsServer
 * (forms.service.example). Point the app at them with the system property
 * splash.api.base=baseUrl(). Run from the project directory (data files are read from
 * stubs/server/stubs and src/main/res/raw/products.xml).
 * Standalone: java -cp <test class path> stubs.StubServers [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StubServers {
    static final String DIR = "stubs/server/stubs";

    public final HttpServer http;
    public final FormsServer forms = new FormsServer();

    private StubServers(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/practitioner/login", new LoginServer());
        DetailsServer details = new DetailsServer();
        http.createContext("/api/practitioner/details/", details);
        http.createContext("/portal/", details);
        http.createContext("/api/form/", forms);
        http.start();
    }

    /** Starts all three on the given port (0: any free port). */
    public static StubServers start(int port) throws IOException {
        return new StubServers(port);
    }

    /** The value for splash.api.base, e.g. http://127.0.0.1:8765 */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-ins at " + servers.baseUrl() + "  (-Dsplash.api.base=" + servers.baseUrl() + ")");
    }
}
