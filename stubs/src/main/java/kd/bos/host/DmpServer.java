// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small DMP bug server on a loopback port: an app token for the app's id and secret, an access
 * token for the app token and the known user, and bug inserts with an access token. It keeps the
 * bugs it receives; a wrong app, user or token is refused.
 */
public final class DmpServer implements AutoCloseable {
    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final String user;
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> bugs = new ArrayList<>();

    private DmpServer(String appId, String appSecret, String user) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.user = user;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/getAppToken.do", ex -> reply(ex, appToken(read(ex))));
        server.createContext("/api/login.do", ex -> reply(ex, login(read(ex))));
        server.createContext("/kapi/app/dmp/DmpBugApi", ex -> reply(ex, insert(ex.getRequestURI().getQuery(), read(ex))));
        server.start();
    }

    public static DmpServer start(String appId, String appSecret, String user) throws IOException {
        return new DmpServer(appId, appSecret, user);
    }

    /** The server's address, as http://127.0.0.1:port. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public synchronized List<JSONObject> getBugs() {
        return new ArrayList<>(bugs);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JSONObject appToken(JSONObject body) {
        if (!appId.equals(body.getString("appId")) || !appSecret.equals(body.getString("appSecret"))) {
            return error("state", "error", "app not authorised");
        }
        String token = UUID.randomUUID().toString();
        appTokens.add(token);
        return success("app_token", token);
    }

    private JSONObject login(JSONObject body) {
        String appToken = body.getString("apptoken");
        if (appToken == null || !appTokens.contains(appToken) || !user.equals(body.getString("user"))) {
            return error("state", "error", "login failed");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return success("access_token", token);
    }

    private synchronized JSONObject insert(String query, JSONObject body) {
        String token = query != null && query.startsWith("access_token=") ? query.substring("access_token=".length()) : null;
        if (token == null || !accessTokens.contains(token)) {
            return error("success", false, "invalid access token");
        }
        if (!"insert".equals(body.getString("action")) || body.getJSONArray("data") == null) {
            return error("success", false, "unknown action");
        }
        JSONArray data = body.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            bugs.add(data.getJSONObject(i));
        }
        JSONObject r = new JSONObject();
        r.put("success", true);
        return r;
    }

    private static JSONObject success(String key, String token) {
        JSONObject data = new JSONObject();
        data.put(key, token);
        JSONObject r = new JSONObject();
        r.put("state", "success");
        r.put("data", data);
        return r;
    }

    private static JSONObject error(String key, Object value, String message) {
        JSONObject r = new JSONObject();
        r.put(key, value);
        r.put("errorMsg", message);
        return r;
    }

    private static JSONObject read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            JSONObject body = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            return body == null ? new JSONObject() : body;
        }
    }

    private static void reply(HttpExchange ex, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
