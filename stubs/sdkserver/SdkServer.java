// Stand-in for the analytics SDK's server (the maker's service, not to be had): a small HTTP
// server on loopback that checks each request's customer and HMAC-SHA256 signature and keeps,
// in memory, user ids per (customer, open id), the events uploaded per user (with the logins among
// them), logs, play time and install referrers; it answers the user's data queries from that and serves the help
// centre's page.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkServer {

    /** A signed request that passed the customer and signature checks. */
    public static class Call {
        public final String customerId;
        public final JSONObject body;

        Call(String customerId, JSONObject body) {
            this.customerId = customerId;
            this.body = body;
        }
    }

    /** Thrown by an endpoint to refuse a request; the reason is the answer's body. */
    public static class Refused extends Exception {
        final int status;

        public Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    /** One endpoint: answers a checked request with JSON, or refuses it. */
    public interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    /** customer + "/" + open id -> user id. */
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    /** user id -> customer. */
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    /** user id -> each upload's events, in order. */
    private final Map<String, List<JSONArray>> uploads = new ConcurrentHashMap<>();
    /** user id -> the values of its uploaded "login" events. */
    private final Map<String, List<JSONObject>> logins = new ConcurrentHashMap<>();
    /** user id -> the first conversion / deep-link data posted for it. */
    private final Map<String, String> conversions = new ConcurrentHashMap<>();
    private final Map<String, String> deepLinks = new ConcurrentHashMap<>();
    /** Each log reported, with its customer. */
    private final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    /** user id -> the seconds of each play time report. */
    private final Map<String, List<Long>> playTime = new ConcurrentHashMap<>();

    private HttpServer http;
    private int port;

    /** A server for the given loopback port (0: any free port, fixed by the first start). */
    public SdkServer(int port) throws IOException {
        this.port = port;
        Properties p = new Properties();
        try (InputStream in = SdkServer.class.getResourceAsStream("customers.properties")) {
            p.load(in);
        }
        for (String id : p.stringPropertyNames()) {
            secrets.put(id, p.getProperty(id));
        }
        endpoints.put("/user/id", this::userId);
        endpoints.put("/events", this::events);
        endpoints.put("/data/conversion", call -> firstData(call, conversions, "conversion"));
        endpoints.put("/data/dl", call -> firstData(call, deepLinks, "deep-link"));
        endpoints.put("/data/adlayer", call -> answer(countKeys(user(call), "ad")));
        endpoints.put("/data/paylayer", call -> answer(countKeys(user(call), "pay")));
        endpoints.put("/data/abtest", this::abTest);
        endpoints.put("/log", this::log);
        endpoints.put("/playtime", this::playTime);
        endpoints.put("/referrer", this::referrer);
    }

    /** Starts listening; after stop, starts again on the same port with the same data. */
    public synchronized SdkServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
            Endpoint endpoint = e.getValue();
            http.createContext(e.getKey(), exchange -> serve(exchange, endpoint));
        }
        http.createContext("/help", this::help);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sdk-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The events of each upload made for the user, in order. */
    public List<JSONArray> uploads(String userId) {
        List<JSONArray> list = uploads.get(userId);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** The login events uploaded for the user (their values), in order. */
    public List<JSONObject> logins(String userId) {
        List<JSONObject> list = logins.get(userId);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Every log reported (its body and "customerId"), in order. */
    public List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The seconds of each play time report for the user, in order. */
    public List<Long> playTime(String userId) {
        List<Long> list = playTime.get(userId);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private void serve(HttpExchange exchange, Endpoint endpoint) throws IOException {
        int status = 200;
        String answer;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(buf);
            }
            byte[] body = buf.toByteArray();
            String customerId = exchange.getRequestHeaders().getFirst("X-Customer-Id");
            String signature = exchange.getRequestHeaders().getFirst("X-Signature");
            String secret = customerId == null ? null : secrets.get(customerId);
            if (secret == null) {
                throw new Refused(403, "unknown customer: " + customerId);
            }
            if (signature == null || !MessageDigest.isEqual(
                    sign(secret, body).getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8))) {
                throw new Refused(403, "bad signature for customer " + customerId);
            }
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            answer = endpoint.handle(new Call(customerId, json)).toString();
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String sign(String secret, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The user id of the device, made once per (customer, open id). */
    private JSONObject userId(Call call) throws Exception {
        String openId = call.body.optString("openId");
        if (openId.isEmpty()) {
            throw new Refused(400, "no openId");
        }
        String userId = userIds.computeIfAbsent(call.customerId + "/" + openId,
                k -> UUID.randomUUID().toString().replace("-", ""));
        owners.put(userId, call.customerId);
        return new JSONObject().put("success", true).put("code", 200).put("userId", userId);
    }

    /** Keeps an upload of events for a user of the customer. */
    private JSONObject events(Call call) throws Exception {
        String userId = call.body.optString("userId");
        if (!call.customerId.equals(owners.get(userId))) {
            throw new Refused(403, "unknown user: " + userId);
        }
        JSONArray events = call.body.getJSONArray("events");
        uploads.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(events);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if ("login".equals(event.optString("key"))) {
                logins.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add(new JSONObject(event.getString("value")));
            }
        }
        return new JSONObject().put("success", true).put("code", 200)
                .put("count", events.length());
    }

    /** The user id of the request, which must be a user of its customer. */
    private String user(Call call) throws Refused {
        String userId = call.body.optString("userId");
        if (!call.customerId.equals(owners.get(userId))) {
            throw new Refused(403, "unknown user: " + userId);
        }
        return userId;
    }

    private static JSONObject answer(Object data) throws Exception {
        return new JSONObject().put("success", true).put("code", 200).put("data", data);
    }

    /** The first data posted for the user; the given data becomes it when there is none yet. */
    private JSONObject firstData(Call call, Map<String, String> kept, String what) throws Exception {
        String userId = user(call);
        String given = call.body.optString("data");
        if (!given.isEmpty()) {
            kept.putIfAbsent(userId, given);
        }
        String data = kept.get(userId);
        if (data == null) {
            throw new Refused(404, "no " + what + " data for user " + userId);
        }
        return answer(data);
    }

    /** How many of the user's uploaded events have keys starting with the prefix. */
    private int countKeys(String userId, String prefix) throws Exception {
        int n = 0;
        for (JSONArray events : uploads(userId)) {
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).optString("key").startsWith(prefix)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Group "A" or "B", from a hash of the user id and the given value. */
    private JSONObject abTest(Call call) throws Exception {
        String userId = user(call);
        int hash = (userId + "/" + call.body.optString("data")).hashCode();
        return answer(Math.floorMod(hash, 2) == 0 ? "A" : "B");
    }

    private JSONObject log(Call call) throws Exception {
        logs.add(new JSONObject(call.body.toString()).put("customerId", call.customerId));
        return new JSONObject().put("success", true).put("code", 200);
    }

    private JSONObject playTime(Call call) throws Exception {
        playTime.computeIfAbsent(call.body.optString("userId"),
                k -> Collections.synchronizedList(new ArrayList<>())).add(call.body.getLong("seconds"));
        return new JSONObject().put("success", true).put("code", 200);
    }

    /** The help centre's page for the key (GET /help?key=...). */
    private void help(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String key = query != null && query.startsWith("key=") ? query.substring(4) : "";
        key = key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] out = ("<html><head><title>Help centre</title></head><body><h1>Help centre</h1>"
                + "<p>Questions and answers for " + key + ".</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** user id -> each referrer reported for the user, in order. */
    private final Map<String, List<String>> referrers = new ConcurrentHashMap<>();

    /** The referrers reported for the user, in order. */
    public List<String> referrers(String userId) {
        List<String> list = referrers.get(userId);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Keeps the install referrer reported for a user of the customer. */
    private JSONObject referrer(Call call) throws Exception {
        referrers.computeIfAbsent(user(call), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(call.body.optString("referrer"));
        return new JSONObject().put("success", true).put("code", 200);
    }
}
