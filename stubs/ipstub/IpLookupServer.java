// Stand-in for the IP lookup services ipinfo.io and ip-api.com. A small HTTP server on the loopback
// interface that the app reaches as its HTTP proxy (http.proxyHost / http.proxyPort): it reads the
// absolute request URI (or the Host header) to tell the two services apart and answers their JSON
// shapes for the caller's own address (GET /json) or for a given one (ipinfo.io: /{ip}/json,
// ip-api.com: /json/{ip}) from the data table ip-table.csv next to this class.
package ipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds both JSON shapes from a CSV table loaded once from the class's resources. Start runs at
 * most one server and returns its bound port; stop lets a later start create a new one. An address
 * missing from the table gets 404 from the ipinfo.io branch but a fail body with status 200 from
 * the ip-api.com branch; any other host gets 502.
 */
public final class IpLookupServer {
    private static final Map<String, String[]> TABLE = new HashMap<>();
    private static HttpServer server;

    private IpLookupServer() {
    }

    /**
     * Starts the server on the loopback interface; port 0 picks a free port. Returns the port.
     */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        loadTable();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", IpLookupServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void loadTable() throws IOException {
        if (!TABLE.isEmpty()) {
            return;
        }
        InputStream in = IpLookupServer.class.getResourceAsStream("ip-table.csv");
        if (in == null) {
            throw new IOException("ip-table.csv not found next to IpLookupServer");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split(",", -1);
                TABLE.put(row[0], row);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
        String path = uri.getPath() == null ? "" : uri.getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (host.equals("ipinfo.io") || host.endsWith(".ipinfo.io")) {
            // /json or /{ip}/json
            String ip = path.equals("/json") || path.equals("/") ? caller
                    : path.replaceFirst("^/", "").replaceFirst("/json$", "");
            String[] row = TABLE.get(ip);
            if (row == null) {
                send(exchange, 404, "{\"status\":404,\"error\":{\"title\":\"Wrong ip\","
                        + "\"message\":\"Please provide a valid IP address\"}}");
            } else {
                send(exchange, 200, ipInfoJson(row));
            }
        } else if (host.equals("ip-api.com") || host.endsWith(".ip-api.com")) {
            // /json or /json/{ip}
            String ip = path.startsWith("/json/") && path.length() > 6 ? path.substring(6) : caller;
            String[] row = TABLE.get(ip);
            if (row == null) {
                send(exchange, 200, "{\"status\":\"fail\",\"message\":\"invalid query\",\"query\":"
                        + quote(ip) + "}");
            } else {
                send(exchange, 200, ipApiJson(row));
            }
        } else {
            send(exchange, 502, "{\"error\":\"unknown host " + host.replace("\"", "") + "\"}");
        }
    }

    // ip,city,region,regionCode,countryCode,countryName,lat,lon,postal,timezone,org
    private static String ipInfoJson(String[] r) {
        return "{\"ip\":" + quote(r[0]) + ",\"city\":" + quote(r[1]) + ",\"region\":" + quote(r[2])
                + ",\"country\":" + quote(r[4]) + ",\"loc\":" + quote(r[6] + "," + r[7])
                + ",\"org\":" + quote(r[10]) + ",\"postal\":" + quote(r[8])
                + ",\"timezone\":" + quote(r[9]) + "}";
    }

    private static String ipApiJson(String[] r) {
        return "{\"status\":\"success\",\"country\":" + quote(r[5]) + ",\"countryCode\":" + quote(r[4])
                + ",\"region\":" + quote(r[3]) + ",\"regionName\":" + quote(r[2])
                + ",\"city\":" + quote(r[1]) + ",\"zip\":" + quote(r[8]) + ",\"lat\":" + r[6]
                + ",\"lon\":" + r[7] + ",\"timezone\":" + quote(r[9]) + ",\"isp\":" + quote(r[10])
                + ",\"org\":" + quote(r[10]) + ",\"as\":" + quote(r[10]) + ",\"query\":" + quote(r[0]) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
