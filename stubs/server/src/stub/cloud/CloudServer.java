/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * HTTP plumbing: routing, request parsing (query, form, JSON, text/plain bodies), the answer
 * envelope {"code":200,"msg":"success","data":..}, the token check, the web pages the config hands
 * out, test hooks, and the entry point. Every answer is HTTP 200; an unknown or empty token gets
 * {"status":401,"error":"Unauthorized","message":"token invalid"}.
 *
 * The paths are those of the app's API interfaces (home.api.HomeApi, group.api.GroupApi, ...).
 */
package stub.cloud;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public final class CloudServer {
    public interface Handler { Object handle(Req r) throws Exception; }

    /** A business error: answered as {"code":code,"msg":msg}. */
    public static final class Biz extends RuntimeException {
        final int code;
        Biz(int code, String msg) { super(msg); this.code = code; }
    }

    static Biz err(String msg) { return new Biz(400, msg); }

    /** One request: path variables, parameters (query, form or JSON body), raw body, caller. */
    public static final class Req {
        String body = "", token;
        final Map<String, String> vars = new HashMap<>();
        final JsonObject p = new JsonObject();
        final Map<String, String> outHeaders = new HashMap<>();
        Store.User user;

        String v(String k) { return vars.get(k); }
        String s(String k) {
            JsonElement e = p.get(k);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        String s(String k, String def) { String x = s(k); return x == null ? def : x; }
        String need(String k) {
            String x = s(k);
            if (x == null || x.isEmpty()) throw err("参数" + k + "不能为空");
            return x;
        }
        int i(String k, int def) {
            try { String x = s(k); return x == null || x.isEmpty() ? def : (int) Double.parseDouble(x); }
            catch (NumberFormatException e) { return def; }
        }
        float f(String k, float def) {
            try { String x = s(k); return x == null || x.isEmpty() ? def : Float.parseFloat(x); }
            catch (NumberFormatException e) { return def; }
        }
        List<String> arr(String k) {
            List<String> out = new ArrayList<>();
            JsonElement e = p.get(k);
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
            else if (e != null && !e.isJsonNull()) for (String x : e.getAsString().split(",")) if (!x.isEmpty()) out.add(x);
            return out;
        }
    }

    private static final class Route {
        final String method; final String[] segs; final boolean auth; final Handler h; final int literals;
        Route(String method, String path, boolean auth, Handler h) {
            this.method = method; this.segs = path.substring(1).split("/"); this.auth = auth; this.h = h;
            int n = 0; for (String s : segs) if (!s.startsWith("{")) n++;
            literals = n;
        }
        boolean match(String m, String[] parts, Map<String, String> vars) {
            if (!method.equals(m) || parts.length != segs.length) return false;
            for (int i = 0; i < segs.length; i++) {
                if (segs[i].startsWith("{")) vars.put(segs[i].substring(1, segs[i].length() - 1), parts[i]);
                else if (!segs[i].equals(parts[i])) return false;
            }
            return true;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    final Store store;
    final Mqtt mqtt;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, CloudServer::daemon);

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-cloud");
        t.setDaemon(true);
        return t;
    }
    private final List<Route> routes = new ArrayList<>();

    private CloudServer(int port, String mqttUri) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mqtt = new Mqtt(mqttUri);
        Catalog.base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(this);
        AccountRoutes.register(this);
        DeviceRoutes.register(this);
        GroupRoutes.register(this);
        TimeRoutes.register(this);
        routes.sort((a, b) -> b.literals - a.literals);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); mqttUri may be null (no publishing). */
    public static CloudServer start(int port, String mqttUri) {
        try { return new CloudServer(port, mqttUri); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        store.timers.shutdownNow();
        mqtt.close();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Registers a route that needs a valid token. */
    void on(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    /** Registers a public route. */
    void pub(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            Req r = new Req();
            String[] parts = path.length() <= 1 ? new String[0] : path.substring(1).split("/", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
            Route route = null;
            for (Route rt : routes) { r.vars.clear(); if (rt.match(method, parts, r.vars)) { route = rt; break; } }
            if (route == null) {
                if ("GET".equals(method) && Pages.serve(this, ex, path)) return;
                write(ex, 404, "application/json", "{\"status\":404,\"error\":\"Not Found\",\"path\":\"" + path + "\"}", null);
                return;
            }
            parseQuery(uri.getRawQuery(), r.p);
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            if (!r.body.isEmpty()) {
                if (ct.contains("json")) {
                    try {
                        JsonElement j = JsonParser.parseString(r.body);
                        if (j.isJsonObject()) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet()) r.p.add(e.getKey(), e.getValue());
                    } catch (JsonParseException ignored) { }
                } else if (ct.contains("x-www-form-urlencoded")) parseQuery(r.body, r.p);
            }
            r.token = ex.getRequestHeaders().getFirst("Authorization");
            String out;
            synchronized (store) {
                r.user = store.userByToken(r.token);
                if (route.auth && r.user == null) {
                    out = "{\"status\":401,\"error\":\"Unauthorized\",\"message\":\"token invalid\",\"path\":\"" + path + "\"}";
                } else {
                    out = answer(route, r);
                }
            }
            write(ex, 200, "application/json;charset=UTF-8", out, r.outHeaders);
        } catch (Throwable t) {
            t.printStackTrace();
            write(ex, 200, "application/json;charset=UTF-8", "{\"status\":500,\"error\":\"Internal Server Error\",\"message\":" + GSON.toJson(String.valueOf(t)) + "}", null);
        }
    }

    private String answer(Route route, Req r) throws Exception {
        JsonObject o = new JsonObject();
        try {
            Object data = route.h.handle(r);
            o.addProperty("code", 200);
            o.addProperty("msg", "success");
            o.add("data", data == null ? JsonNull.INSTANCE : GSON.toJsonTree(data));
        } catch (Biz b) {
            o.addProperty("code", b.code);
            o.addProperty("msg", b.getMessage());
        }
        o.addProperty("timestamp", System.currentTimeMillis());
        return GSON.toJson(o);
    }

    private static void parseQuery(String q, JsonObject into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            into.addProperty(k, v);
        }
    }

    static void write(HttpExchange ex, int status, String type, Object body, Map<String, String> headers) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        ex.close();
    }

    // ---- test hooks -------------------------------------------------------------------------

    /** The last SMS code sent to tel, or null. */
    public String smsCode(String tel) { synchronized (store) { return store.sms.get(tel); } }

    /** Creates (or finds) a user with that phone and sets the password; returns the user id. */
    public String addUser(String tel, String passwd) { synchronized (store) { return store.addUser(tel, passwd).id; } }

    /** Binds a new device of that type and model (subType) to the user with that phone; returns the deviceId. */
    public String addDevice(String tel, String deviceType, String model, String name) {
        synchronized (store) { return store.addDeviceFor(store.addUser(tel, null), deviceType, model, name).deviceId; }
    }

    /**
     * A Wi-Fi device of that model (subType) that joined the network ssid (BLE provisioning) and
     * reported to the cloud, not yet bound: "addUserDevice" with this MAC binds it. Returns the deviceId.
     */
    public String provision(String mac, String model, String ssid) {
        synchronized (store) {
            Catalog.Model m = Catalog.model(model);
            if (m == null) throw new IllegalArgumentException("no model " + model);
            Store.Dev d = store.makeDevice(m.deviceType, model, mac, null);
            d.ssid = ssid;
            return d.deviceId;
        }
    }

    /** The device's current status as JSON (field names of DeviceStatus). */
    public String deviceStatus(String deviceId) { synchronized (store) { return GSON.toJson(store.device(deviceId).status); } }

    /** Changes one status field (e.g. "pm25", "co2", "temperature") and publishes the new status and sensors. */
    public void setStatusField(String deviceId, String field, Object value) { synchronized (store) { store.setField(store.device(deviceId), field, value); } }

    /** Sets the device on- or offline and publishes an online message. */
    public void setOnline(String deviceId, boolean online) { synchronized (store) { store.setOnline(store.device(deviceId), online); } }

    /** The device reports the fault with that code and text (open) or its end; the cloud relays it and lists it with the device while open. */
    public void setFault(String deviceId, String code, String desc, boolean open) { synchronized (store) { store.fault(store.device(deviceId), code, desc, open); } }

    /** The versions the app config answers: v1 the lowest the app may run on (a forced upgrade below it), v2 the newest (an optional one). */
    public void setAppVersions(String v1, String v2) { synchronized (store) { store.appV1 = v1; store.appV2 = v2; } }

    /** A group of the user with that phone holding these of their devices, as the app's addGroup/addToGroup make it; returns the groupId. */
    public String addGroup(String tel, String name, String... deviceIds) {
        synchronized (store) {
            Store.User u = store.addUser(tel, null);
            Store.Group g = new Store.Group();
            g.groupId = store.id();
            g.userId = u.id;
            g.groupName = name;
            g.sort = GroupRoutes.groupsOf(store, u).size() + 1;
            g.deviceIds.addAll(Arrays.asList(deviceIds));
            store.groups.put(g.groupId, g);
            return g.groupId;
        }
    }

    /** Drops every token, so each next request with a login gets the 401 answer. */
    public void expireTokens() { synchronized (store) { store.tokens.clear(); } }

    /** Owner of deviceId shares it with the user of phone toTel (as the app would); returns the sharingId. */
    public String shareDevice(String deviceId, String toTel) {
        synchronized (store) { Store.Dev d = store.device(deviceId); return store.share(d, store.owner(d), toTel).sharingId; }
    }

    /** The user of phone guestTel accepts (or rejects) the waiting share of deviceId, as their app would; returns the refusal text, or null. */
    public String answerShare(String deviceId, String guestTel, boolean accept) {
        synchronized (store) {
            Req r = new Req();
            r.user = store.byTel(guestTel);
            for (Store.Share sh : store.shares.values())
                if (sh.deviceId.equals(deviceId) && r.user != null && sh.guestId.equals(r.user.id) && sh.guestStatus == 0) r.p.addProperty("sharingId", sh.sharingId);
            try { DeviceRoutes.answerShare(store, r, accept); return null; }
            catch (Biz b) { return b.getMessage(); }
        }
    }

    /** Puts a message in the user's list (type "10" notice, "20" with a web url, "30"/"40" shares); returns the msgId. */
    public String sendMessage(String tel, String type, String title, String content, String url) {
        synchronized (store) { return store.message(store.addUser(tel, null), type, title, content, url == null ? "" : url).msgId; }
    }

    /** Everything the store holds, as JSON, for tests to inspect. */
    public String dump() { synchronized (store) { return GSON.toJson(store.snapshot()); } }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println("cloud stand-in listening on " + s.baseUrl() + (args.length > 1 ? " (mqtt " + args[1] + ")" : " (no mqtt)"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
