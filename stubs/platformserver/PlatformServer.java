// Plain stand-in for the game's platform server: the /v1 paths HandonPlatformApi posts to, served
// from memory over HTTPS on the JDK's com.sun.net.httpserver at 127.0.0.1:8002, with the JVM's
// default key store (the build makes target/platform.p12 and the tests' JVM is pointed at it).
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlatformServer {
    private final HttpServer server;
    private final String key;
    private final File maintenanceFile;
    private final Map<String, JSONObject> players = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    private final Set<String> coupons = new HashSet<>();
    private final List<String> traces = new ArrayList<>();

    private PlatformServer(String key, File maintenanceFile) throws Exception {
        this.key = key;
        this.maintenanceFile = maintenanceFile;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8002), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server = https;
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static PlatformServer start(String key, File maintenanceFile) throws Exception {
        return new PlatformServer(key, maintenanceFile);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        JSONObject out = new JSONObject();
        int code = 0;
        String message = "SUCCESS";
        try {
            if (!signed(exchange.getRequestHeaders().getFirst("REQ_DATA"), text))
                throw new JSONException("REQ_DATA missing or wrong");
            out.put("data", answer(exchange.getRequestURI().getPath().substring(3), text, out));
        } catch (Exception e) {
            code = -1;
            message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        byte[] bytes;
        try {
            out.put("state", new JSONObject().put("ret_code", code).put("message", message));
            bytes = out.toString().getBytes(UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A request without REQ_DATA passes: HandonPlatformApi's HttpTask sends none. */
    private boolean signed(String sig, String text) throws Exception {
        if (key == null || key.isEmpty() || sig == null)
            return true;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString().equals(sig);
    }

    private Object answer(String path, String text, JSONObject out) throws Exception {
        JSONObject req = new JSONObject(text);
        switch (path) {
            case "/trace":
                traces.add(text);
                return new JSONObject().put("log_num", traces.size());
            case "/players/guest_login": {
                String device = req.getString("device_id");
                String code = devices.get(device);
                if (code == null) {
                    code = String.format("P%06d", players.size() + 1);
                    devices.put(device, code);
                    players.put(code, new JSONObject(text).put("player_code", code));
                }
                return players.get(code);
            }
            case "/players/link_sns": {
                JSONObject p = player(req);
                String type = req.getString("sns_type"), id = req.getString("sns_id");
                link("sns/" + type + "/" + id, p);
                return p.put("sns_type", type).put("sns_id", id);
            }
            case "/players/link_firebase": {
                JSONObject p = player(req);
                String fuid = req.getString("fuid");
                link("fuid/" + fuid, p);
                return p.put("fuid", fuid);
            }
            case "/players/user_by_sns":
                return find("sns/" + req.getString("sns_type") + "/" + req.getString("sns_id"));
            case "/players/user_by_fuid":
                return find("fuid/" + req.getString("fuid"));
            case "/players/update_info": {
                JSONObject p = player(req);
                for (Iterator<String> it = req.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!k.equals("device_id"))
                        p.put(k, req.get(k));
                }
                return p;
            }
            case "/players/update_push_info": {
                JSONObject p = player(req).put("push_token", req.getString("push_token"));
                if (req.has("push_on"))
                    p.put("push_on", req.get("push_on"));
                return p;
            }
            case "/coupons/use": {
                String code = player(req).getString("player_code"), coupon = req.getString("coupon_code");
                if (!coupons.add(code + "/" + coupon))
                    throw new JSONException("coupon " + coupon + " already used by " + code);
                return new JSONObject().put("player_code", code).put("coupon_code", coupon);
            }
            case "/concurrent":
                return new JSONObject().put("concurrent", players.size());
            case "/purchases/receipt_validation": {
                player(req);
                String order = req.getString("order_id");
                if (receipts.containsKey(order))
                    throw new JSONException("order " + order + " already recorded");
                receipts.put(order, req);
                return req;
            }
            case "/purchases/check_validation": {
                String order = req.getString("order_id");
                return new JSONObject().put("order_id", order).put("recorded", receipts.containsKey(order));
            }
            case "/purchases/get_receipt": {
                String code = player(req).getString("player_code");
                JSONArray list = new JSONArray();
                for (JSONObject r : receipts.values())
                    if (code.equals(r.optString("player_code")))
                        list.put(r);
                return new JSONObject().put("player_code", code).put("receipts", list);
            }
            case "/admins/maintenances": {
                JSONObject w = window();
                if (w == null)
                    throw new JSONException("no maintenance window");
                out.put("announces", w);
                return new JSONObject().put("announces", w);
            }
            case "/admins/under_maintenance": {
                JSONObject w = window();
                Instant now = Instant.now();
                boolean under = w != null && !now.isBefore(Instant.parse(w.getString("start_date")))
                        && now.isBefore(Instant.parse(w.getString("end_date")));
                return new JSONObject().put("under_maintenance", under);
            }
            default:
                throw new JSONException("unknown path " + path);
        }
    }

    private JSONObject player(JSONObject req) throws JSONException {
        String code = req.getString("player_code");
        JSONObject p = players.get(code);
        if (p == null)
            throw new JSONException("no player " + code);
        return p;
    }

    private void link(String id, JSONObject p) throws JSONException {
        String code = p.getString("player_code"), owner = links.putIfAbsent(id, code);
        if (owner != null && !owner.equals(code))
            throw new JSONException(id + " already linked to " + owner);
    }

    private JSONObject find(String id) throws JSONException {
        String code = links.get(id);
        if (code == null)
            throw new JSONException("no player linked to " + id);
        return players.get(code);
    }

    private JSONObject window() throws IOException, JSONException {
        if (maintenanceFile == null)
            return null;
        return new JSONObject(Files.readString(maintenanceFile.toPath(), UTF_8));
    }
}
