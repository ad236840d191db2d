// Stand-in for the two Google hosts that SmsDrainer calls, Firestore's REST API and the secure-token API:
// a small server on 127.0.0.1 that keeps documents in memory. It lists a collection, patches a document by
// updateMask (creating it when missing) and refreshes an id token; an unknown or expired id token gets 401.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public final class FirebaseRestServer {
    private final HttpServer server;
    private final Map<String, JSONObject> docs = new ConcurrentSkipListMap<>();
    private final Set<String> idTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public FirebaseRestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", x -> { try { handle(x); } catch (Exception e) { reply(x, 500, new JSONObject()); } });
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public void signIn(String idToken, String refreshToken) { idTokens.add(idToken); refreshTokens.add(refreshToken); }
    public void expire(String idToken) { idTokens.remove(idToken); }

    /** name: the document's path below documents/; fields in Firestore's typed form. */
    public void put(String projectId, String name, JSONObject fields) throws Exception {
        String full = "projects/" + projectId + "/databases/(default)/documents/" + name;
        docs.put(full, new JSONObject().put("name", full).put("fields", fields));
    }

    public JSONObject fields(String projectId, String name) {
        JSONObject d = docs.get("projects/" + projectId + "/databases/(default)/documents/" + name);
        return d == null ? null : d.optJSONObject("fields");
    }

    private void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath().substring(4);
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String[]> query = new ArrayList<>();
        String raw = path.equals("token") ? body : x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) { String[] p = kv.split("=", 2); query.add(new String[] { URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "" }); }
        if (path.equals("token")) {
            String rt = value(query, "refresh_token");
            if (!refreshTokens.contains(rt)) { reply(x, 400, new JSONObject()); return; }
            String id = UUID.randomUUID().toString(); idTokens.add(id);
            reply(x, 200, new JSONObject().put("id_token", id).put("refresh_token", rt).put("expires_in", "3600"));
            return;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !idTokens.contains(auth.replaceFirst("^Bearer ", ""))) { reply(x, 401, new JSONObject()); return; }
        if (x.getRequestMethod().equals("GET")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> d : docs.entrySet())
                if (d.getKey().startsWith(path + "/") && d.getKey().indexOf('/', path.length() + 1) < 0) list.put(d.getValue());
            reply(x, 200, list.length() == 0 ? new JSONObject() : new JSONObject().put("documents", list));
            return;
        }
        // A POST that overrides its method to PATCH: the fields in the update mask are set or removed.
        JSONObject in = new JSONObject(body).getJSONObject("fields");
        JSONObject doc = docs.computeIfAbsent(path, n -> new JSONObject());
        if (!doc.has("fields")) doc.put("name", path).put("fields", new JSONObject());
        for (String[] q : query) if (q[0].equals("updateMask.fieldPaths")) doc.getJSONObject("fields").put(q[1], in.opt(q[1]));
        reply(x, 200, doc);
    }

    private static String value(List<String[]> query, String key) {
        for (String[] q : query) if (q[0].equals(key)) return q[1];
        return null;
    }

    private static void reply(HttpExchange x, int code, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
