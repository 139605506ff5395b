// Stand-in for the app's API server (api.travel.example) and, through ChatRelay, its chat server:
// a small working replacement on the JDK's HttpServer and Gson, with its state in memory.
package stubserver;

import cn.com.altalix.android.net.SXRequestResult;
import cn.com.altalix.android.utils.ZLibUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves every API path the app's request classes name. The path after the host selects the
 * endpoint ("member/api/login"), whatever scheme the app wrote. Every answer is the zlib-compressed
 * UTF-8 JSON envelope {"result": int, "message": string, "data": ...}: 1 success, 4003 invalid
 * session, 404 nothing found. An unknown path answers HTTP 404. Uploads are served back at
 * GET /files/&lt;name&gt;.
 *
 * <p>Areas live in {@code stubserver/<Area>Api.java} with {@code static void install(ApiServer s)},
 * which keeps its state with {@link #addArea} and registers its paths with {@link #route}.
 * Endpoints run one at a time (synchronized on the server), so area state needs no other locking;
 * code on other threads (the chat relay) that reads area state synchronizes on the server too.
 */
public class ApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong fileSeq = new AtomicLong();
    private final JsonObject operator;
    private HttpServer http;
    private ExecutorService executor;
    private int chatPort;

    private ApiServer() {
        operator = loadOperator();
    }

    /** Starts the API server on httpPort and the chat relay on chatPort (0 = a free port). */
    public static ApiServer start(int httpPort, int chatPort) throws IOException {
        ApiServer s = new ApiServer();
        s.chatPort = chatPort;
        // One line per area.
        CommonApi.install(s);
        AccountApi.install(s);
        ChannelApi.install(s);
        TopicApi.install(s);
        TalkApi.install(s);
        MemberApi.install(s);
        GroupApi.install(s);
        FeedApi.install(s);
        // The chat relay answers the port it bound (chatPort 0 = a free port); stop() stops it.
        s.chatPort = ChatRelay.start(s, chatPort);

        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
        ChatRelay.stop(this);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int chatPort() {
        return chatPort;
    }

    /** e.g. http://127.0.0.1:18080 — what the app's travel.api setting is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** Serves path (without leading slash, e.g. "member/api/login") with the endpoint. */
    public void route(String path, Endpoint endpoint) {
        routes.put(stripSlash(path), endpoint);
    }

    /** Keeps an area's state object so that other areas can reach it with {@link #area}. */
    public synchronized <T> T addArea(T area) {
        areas.put(area.getClass(), area);
        return area;
    }

    public synchronized <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** The operator's content: stubs/data/operator.json (config, version, specials, slides, ...). */
    public JsonObject operator() {
        return operator;
    }

    public static Gson gson() {
        return GSON;
    }

    /** Stores bytes and answers the URL this server serves them at (GET /files/&lt;name&gt;). */
    public String storeUpload(String originalName, byte[] bytes) {
        String ext = "";
        if (originalName != null) {
            int dot = originalName.lastIndexOf('.');
            if (dot >= 0 && originalName.length() - dot <= 6) {
                ext = originalName.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
            }
        }
        String name = fileSeq.incrementAndGet() + ext;
        files.put(name, bytes);
        return baseUrl() + "/files/" + name;
    }

    /** The bytes stored under a URL that {@link #storeUpload} answered (or its name), or null. */
    public byte[] storedFile(String urlOrName) {
        if (urlOrName == null) {
            return null;
        }
        return files.get(urlOrName.substring(urlOrName.lastIndexOf('/') + 1));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = stripSlash(ex.getRequestURI().getPath());
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("files/") && ex.getRequestMethod().equals("GET")) {
                byte[] file = files.get(path.substring("files/".length()));
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(path), file);
                }
                return;
            }
            Endpoint endpoint = routes.get(path);
            if (endpoint == null) {
                System.err.println("stubserver: no endpoint for " + path);
                send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Call call = new Call(this, path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body);
            JsonObject envelope = new JsonObject();
            try {
                Object data;
                synchronized (this) {
                    data = endpoint.handle(call);
                }
                envelope.addProperty("result", SXRequestResult.SXREQUEST_ERROR_CODE_NO_ERROR);
                envelope.addProperty("message", "");
                if (data != null) {
                    envelope.add("data", GSON.toJsonTree(data));
                }
            } catch (ApiError e) {
                envelope.addProperty("result", e.result);
                envelope.addProperty("message", e.getMessage());
            }
            send(ex, 200, "application/octet-stream", ZLibUtil.compress(GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static String stripSlash(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static JsonObject loadOperator() {
        InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("stubdata/operator.json");
        if (in == null) {
            throw new IllegalStateException("stubdata/operator.json is not on the class path");
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the servers: {@code ApiServer [httpPort [chatPort]]}, default 18080 18081. */
    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        ApiServer s = start(httpPort, chatPort);
        System.out.println(s.baseUrl());
        // the HTTP threads are daemons: keep the program running until it is killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }
}
