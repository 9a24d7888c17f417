package server;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had: a small working HTTP server on 127.0.0.1
 * answering the routes the app calls (ApiUtils, Apis) from the in-memory {@link Store}, plus the
 * MQTT broker it publishes the app's real-time messages to ({@link Broker}).
 *
 * A request carries its parameters in the query, a form body or a multipart body; the common
 * ones (_uid, token) name the signed-in user. Answers are JSON: {"status":"ok", ...} or
 * {"status":"err","err_code":...,"err_msg":...}. {@code user/info?infos=a|b} is multiplexed: each
 * named field comes from a registered resolver, else from the user's record, else from the
 * server's settings. Files under /asset/ are served from the store.
 *
 * Each module's routes and fields are registered by its own class (UserRoutes, ...).
 */
public class ApiServer {

    public interface Route {
        JSONObject handle(Call call) throws Exception;
    }

    public interface Field {
        Object value(Call call, JSONObject answer);
    }

    /** Who may call a route: a signed-in user only; anyone whose token (if any) is valid; anyone. */
    public static final int LOGIN = 0, PUBLIC = 1, ENTRY = 2;

    /** The port of the app's setting api_host (res/values/config.xml); the broker's is 750 above. */
    public static final int API_PORT = android.net.Uri.parse(org.robolectric.RuntimeEnvironment.getApplication()
            .getString(com.pelvonor.chat.R.string.api_host)).getPort();
    public static final int MQTT_PORT = API_PORT + 750;

    public final Store store = new Store();
    public final Broker broker;
    final Map<String, Route> routes = new HashMap<>();
    final Map<String, Integer> access = new HashMap<>();
    final Map<String, Route> pages = new HashMap<>();
    final Map<String, Field> fields = new HashMap<>();
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /** Open connections: stop() closes them, or a client's kept-alive one would reach this stopped server. */
    private final java.util.Set<Socket> clients = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private ApiServer(int port, int mqttPort) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        broker = new Broker(mqttPort);
        UserRoutes.register(this);
        HomeRoutes.register(this);
        RoomRoutes.register(this);
        RoomUiRoutes.register(this);
        GiftRoutes.register(this);
        MessageRoutes.register(this);
        FriendRoutes.register(this);
        ProfileRoutes.register(this);
        WalletRoutes.register(this);
        InviteRoutes.register(this);
        LiveRoutes.register(this);
    }

    /** Starts the server on the port that res/values/config.xml names, and the broker. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(API_PORT, MQTT_PORT);
        Thread acceptor = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket client = server.socket.accept();
                    // held before it is served: a stop() coming now closes it, or it is closed here
                    server.clients.add(client);
                    if (server.socket.isClosed()) {
                        client.close();
                    }
                    server.workers.execute(() -> server.connection(client));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    // closed by stop(), or stopping while a client connected
                }
            }
        }, "api-server");
        acceptor.setDaemon(true);
        acceptor.start();
        log("api server on http://127.0.0.1:" + API_PORT + "/, mqtt broker on tcp://127.0.0.1:" + MQTT_PORT);
        return server;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignore) {
            // already closed
        }
        workers.shutdownNow();
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
        broker.stop();
    }

    /** HTTP/1.1 requests on one connection, answered in turn (the app's clients keep it open). */
    private void connection(Socket client) {
        try (Socket open = client) {
            InputStream in = new BufferedInputStream(open.getInputStream());
            OutputStream out = open.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                String[] request = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                serve(new Exchange(request[0], request[1], headers, body, out));
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** One request as read off the connection, and where its answer goes. */
    static final class Exchange {
        final String method;
        final String path;
        final String query;
        final Map<String, String> headers;
        final byte[] body;
        final OutputStream out;

        Exchange(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
            this.headers = headers;
            this.body = body;
            this.out = out;
        }
    }

    void route(String path, int who, Route route) {
        routes.put(path, route);
        access.put(path, who);
    }

    /** A web page: its route answers the "html" of what the handler returns. */
    void page(String path, Route route) {
        route(path, ENTRY, route);
        pages.put(path, route);
    }

    void field(String name, Field field) {
        fields.put(name, field);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    private void serve(Exchange exchange) throws IOException {
        try {
            String path = exchange.path;
            if (path.startsWith("/asset/")) {
                byte[] file = store.files.get(path.substring("/asset/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            Call call = new Call(this, exchange, parse(exchange));
            String route = path.replaceAll("^/+|/+$", "");
            Route handler = routes.get(route);
            JSONObject answer;
            if (handler == null) {
                answer = Call.err("no_route", "没有这个接口: " + route);
            } else if (access.get(route) != ENTRY && (call.tokenRejected() || (call.user == null && access.get(route) == LOGIN))) {
                answer = Call.err("uid_or_token_err", "登录已失效，请重新登录");
            } else {
                synchronized (store) {
                    answer = handler.handle(call);
                }
            }
            if (pages.containsKey(route) && answer.containsKey("html")) {
                send(exchange, 200, answer.getString("html").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return;
            }
            log(exchange.method + " " + route + " uid=" + call.uid + " -> " + answer.getString("status")
                    + (answer.containsKey("err_code") ? " " + answer.getString("err_code") : ""));
            send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void send(Exchange exchange, int status, byte[] body, String type) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\n\r\n";
        exchange.out.write(head.getBytes(StandardCharsets.UTF_8));
        exchange.out.write(body);
        exchange.out.flush();
    }

    /** Query, form and multipart fields together; a file part keeps its bytes in the store. */
    private Map<String, String> parse(Exchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        decodeInto(params, exchange.query);
        byte[] body = exchange.body;
        String type = String.valueOf(exchange.headers.get("content-type"));
        if (type.startsWith("multipart/")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (split < 0 || nameAt < 0 || nameAt > split) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, split).contains("filename=\"")) {
                    String stored = "upload/" + System.nanoTime() + "_" + name;
                    store.files.put(stored, bytes);
                    params.put(name, stored);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            decodeInto(params, new String(body, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void decodeInto(Map<String, String> params, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
