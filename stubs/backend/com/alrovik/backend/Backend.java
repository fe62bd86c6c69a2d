// Stand-in for the app's server: a small working replacement, in-memory store seeded from data.json.
// Uses only the JDK's com.sun.net.httpserver.HttpServer and Gson. Binds to 127.0.0.1 only.
//
// Adding endpoints: write a method (here or in another class) that calls
// backend.route("GET", "/things/{id}", req -> ...) and add one call to it in registerRoutes().
// Handlers read/write the live store (data()); throw ApiException for 4xx answers.
package com.alrovik.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    // ------------------------------------------------------------------ public API

    /** Starts a server on 127.0.0.1:port (0 = any free port), seeded from data.json. */
    public static Backend start(int port) {
        try {
            Backend b = new Backend(loadSeed());
            b.listen(port);
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start backend: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The live in-memory store (a deep copy of data.json made at start). Tests may change it;
     * every request is handled while holding this object's monitor, so wrap changes in
     * {@code synchronized (backend.data()) { ... }} when the server is busy.
     */
    public JsonObject data() {
        return store;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend b = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println(b.baseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ route registration

    /** Handles one request; returns anything Gson can serialise (JsonElement, Map, List, ...). */
    @FunctionalInterface
    public interface Handler {
        Object handle(Request req) throws ApiException;
    }

    /** Thrown by handlers to answer {@code status} with body {"message": message}. */
    public static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Registers a route. {@code pattern} is a path like "/restaurants/{id}/gallery"; segments in
     * braces are captured into {@link Request#path(String)}. Routes are matched in registration
     * order; a trailing slash on the request path is ignored.
     */
    public Backend route(String method, String pattern, Handler handler) {
        routes.add(new Route(method.toUpperCase(Locale.ROOT), split(pattern), handler));
        return this;
    }

    /** All route groups. Each group is one method call on its own line; add yours below. */
    private void registerRoutes() {
        registerStartRoutes();
        CartRoutes.register(this);
        AuthRoutes.register(this);
        DineInRoutes.register(this);
        ProfileRoutes.register(this);
        AddressRoutes.register(this);
        ReservationRoutes.register(this);
        ChatRoutes.register(this);
        // before OrderRoutes: its /orders/{id} would take /orders/last
        HomeRoutes.register(this);
        OrderRoutes.register(this);
        PaymentRoutes.register(this);
    }

    // ------------------------------------------------------------------ request

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> pathParams;
        public final Map<String, String> query;
        /** Body fields (form-urlencoded, multipart text parts or top-level JSON members) as strings. */
        public final Map<String, String> fields;
        /** The JSON body if it was a JSON object, else null. */
        public final JsonObject json;
        public final String rawBody;
        private final HttpExchange exchange;

        Request(String method, String path, Map<String, String> pathParams, Map<String, String> query,
                Map<String, String> fields, JsonObject json, String rawBody, HttpExchange exchange) {
            this.method = method;
            this.path = path;
            this.pathParams = pathParams;
            this.query = query;
            this.fields = fields;
            this.json = json;
            this.rawBody = rawBody;
            this.exchange = exchange;
        }

        public String path(String name) {
            return pathParams.get(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        public String field(String name) {
            return fields.get(name);
        }

        /** Body field, falling back to the query parameter of the same name. */
        public String param(String name) {
            String v = fields.get(name);
            return v != null ? v : query.get(name);
        }

        /** Body field or query parameter that must be present and non-blank (else 400). */
        public String require(String name) throws ApiException {
            String v = param(name);
            if (v == null || v.isBlank()) throw new ApiException(400, name + " is required");
            return v;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Value of header X-User-Id, or null. */
        public String userId() {
            String v = header("X-User-Id");
            return v == null || v.isBlank() ? null : v.trim();
        }
    }

    // ------------------------------------------------------------------ store helpers (for handlers)

    /** Top-level array {@code key} of the store, created empty if missing. */
    public JsonArray list(String key) {
        JsonElement e = store.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            store.add(key, e);
        }
        return e.getAsJsonArray();
    }

    /** Top-level object {@code key} of the store, created empty if missing. */
    public JsonObject section(String key) {
        JsonElement e = store.get(key);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            store.add(key, e);
        }
        return e.getAsJsonObject();
    }

    /** The element of {@code array} whose "id" (compared as a string) equals {@code id}, or null. */
    public static JsonObject findById(JsonArray array, String id) {
        return findBy(array, "id", id);
    }

    /** The first object of {@code array} whose {@code field} (compared as a string) equals {@code value}. */
    public static JsonObject findBy(JsonArray array, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : array) {
            if (!e.isJsonObject()) continue;
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The stored user for header X-User-Id (live object), or 401 "Please log in". */
    public JsonObject currentUser(Request req) throws ApiException {
        JsonObject user = findById(list("users"), req.userId());
        if (user == null) throw new ApiException(401, "Please log in");
        return user;
    }

    /** A copy of a user without secrets, fit for answers. */
    public static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** Restaurant with that id (live object), or 404 "Restaurant not found". */
    public JsonObject restaurant(String id) throws ApiException {
        JsonObject r = findById(list("restaurants"), id);
        if (r == null) throw new ApiException(404, "Restaurant not found");
        return r;
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // ------------------------------------------------------------------ start endpoints

    private void registerStartRoutes() {
        route("GET", "/restaurants/{id}", req -> {
            JsonObject r = restaurant(req.path("id")).deepCopy();
            String postcode = req.query("postcode");
            if (postcode != null) {
                r.addProperty("delivery_available", deliversTo(r, postcode) ? "yes" : "no");
            }
            return r;
        });

        route("GET", "/restaurants/{id}/gallery", req -> {
            JsonObject r = restaurant(req.path("id"));
            JsonObject g = r.has("gallery") && r.get("gallery").isJsonObject()
                    ? r.getAsJsonObject("gallery") : new JsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("gallery_image_visible", bool(g, "gallery_image_visible"));
            out.addProperty("gallery_video_visible", bool(g, "gallery_video_visible"));
            out.add("android_restaurant_app_version", g.has("android_restaurant_app_version")
                    ? g.get("android_restaurant_app_version").deepCopy() : new JsonPrimitive(0));
            out.add("images", g.has("images") ? g.get("images").deepCopy() : new JsonArray());
            out.add("videos", g.has("videos") ? g.get("videos").deepCopy() : new JsonArray());
            return out;
        });

        route("GET", "/site-settings", req -> {
            if (!store.has("site_settings")) throw new ApiException(404, "Site settings not found");
            return section("site_settings").deepCopy();
        });
        route("GET", "/referral-settings", req -> section("referral_settings").deepCopy());
        route("GET", "/reward-settings", req -> section("reward_settings").deepCopy());

        route("GET", "/user", req -> publicUser(currentUser(req)));

        route("POST", "/user/fcm-token", req -> {
            String userId = req.param("user_id");
            if (userId == null || userId.isBlank()) userId = req.userId();
            if (userId == null) throw new ApiException(400, "user_id is required");
            String token = req.require("token");
            JsonObject user = findById(list("users"), userId);
            if (user == null) throw new ApiException(404, "User not found");
            user.addProperty("fcm_token", token);
            return message("Token updated");
        });

        route("GET", "/remote-config", req -> {
            JsonObject rc = section("remote_config");
            JsonObject out = new JsonObject();
            out.addProperty("is_in_maintenance", bool(rc, "is_in_maintenance"));
            out.add("app_verion_individual", rc.has("app_verion_individual")
                    ? rc.get("app_verion_individual").deepCopy() : new JsonPrimitive(0));
            return out;
        });
    }

    static boolean deliversTo(JsonObject restaurant, String postcode) {
        String pc = postcode.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (pc.isEmpty() || !restaurant.has("delivery_postcodes")) return false;
        for (JsonElement p : restaurant.getAsJsonArray("delivery_postcodes")) {
            String prefix = p.getAsString().replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
            if (!prefix.isEmpty() && pc.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Reads a boolean leniently: true/false, "yes"/"no", "1"/"0", numbers. */
    public static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble() != 0;
        String s = p.getAsString().trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("y");
    }

    // ------------------------------------------------------------------ internals

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private record Route(String method, String[] segments, Handler handler) {}

    private final JsonObject store;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private Backend(JsonObject seed) {
        this.store = seed.deepCopy();
        registerRoutes();
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "alrovik-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    private static JsonObject loadSeed() throws IOException {
        String text = null;
        Path local = Path.of("stubs", "backend", "data.json");
        String prop = System.getProperty("alrovik.backend.data");
        if (Files.isRegularFile(local)) {
            text = Files.readString(local, StandardCharsets.UTF_8);
        } else if (prop != null && Files.isRegularFile(Path.of(prop))) {
            text = Files.readString(Path.of(prop), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = Backend.class.getResourceAsStream("/backend/data.json")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) {
            throw new IOException("data.json not found (tried " + local.toAbsolutePath()
                    + ", -Dalrovik.backend.data=" + prop + ", classpath /backend/data.json)");
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String[] split(String path) {
        String p = path;
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String[] segs = split(ex.getRequestURI().getRawPath());
            Route found = null;
            Map<String, String> params = null;
            boolean pathMatched = false;
            for (Route r : routes) {
                Map<String, String> m = match(r.segments(), segs);
                if (m == null) continue;
                pathMatched = true;
                if (r.method().equals(method)) {
                    found = r;
                    params = m;
                    break;
                }
            }
            if (found == null) {
                throw new ApiException(pathMatched ? 405 : 404, pathMatched ? "Method not allowed" : "Not found");
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] bodyBytes = ex.getRequestBody().readAllBytes();
            String raw = new String(bodyBytes, StandardCharsets.UTF_8);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new LinkedHashMap<>();
            JsonObject json = parseBody(raw, contentType, fields);
            Request req = new Request(method, path, Collections.unmodifiableMap(params),
                    Collections.unmodifiableMap(query), Collections.unmodifiableMap(fields), json, raw, ex);
            String body;
            synchronized (store) {
                result = found.handler().handle(req);
                body = GSON.toJson(result == null ? JsonNull.INSTANCE : result);
            }
            send(ex, status, body);
            return;
        } catch (ApiException e) {
            status = e.status;
            result = message(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = message("Server error: " + e);
        }
        send(ex, status, GSON.toJson(result));
    }

    private static Map<String, String> match(String[] pattern, String[] segs) {
        if (pattern.length != segs.length) return null;
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String p = pattern[i];
            String s = URLDecoder.decode(segs[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            if (p.startsWith("{") && p.endsWith("}")) {
                params.put(p.substring(1, p.length() - 1), s);
            } else if (!p.equals(s)) {
                return null;
            }
        }
        return params;
    }

    private static JsonObject parseBody(String raw, String contentType, Map<String, String> fields) {
        if (raw.isBlank()) return null;
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            parseMultipart(raw, contentType, fields);
            return null;
        }
        boolean looksJson = raw.trim().startsWith("{");
        if (ct.contains("json") || (!ct.contains("x-www-form-urlencoded") && looksJson)) {
            try {
                JsonElement e = JsonParser.parseString(raw);
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                        JsonElement v = en.getValue();
                        if (v.isJsonNull()) continue;
                        fields.put(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                    return e.getAsJsonObject();
                }
                return null;
            } catch (RuntimeException notJson) {
                // fall through to form parsing
            }
        }
        fields.putAll(parseForm(raw));
        return null;
    }

    /** Text parts of a multipart/form-data body (file parts are kept as their raw text). */
    private static void parseMultipart(String raw, String contentType, Map<String, String> fields) {
        int bi = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (bi < 0) return;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("name=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
            if (!m.find()) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(m.group(1), value);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
