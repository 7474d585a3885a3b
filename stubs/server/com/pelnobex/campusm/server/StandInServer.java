/*
 * Stand-in for the app's server (the organisation's app web services, replaced here for tests and the
 * start command): a small com.sun.net.httpserver program on 127.0.0.1 answering the services from a
 * JSON data file and recording every request. POST /<service> with a JSON body answers JSON;
 * GET /authorize is the OAuth sign-in page; GET /img/<name> is a menu image.
 */
package com.pelnobex.campusm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class StandInServer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private final JSONObject data;
    private final HttpServer http;
    private final Map<String, Function<JSONObject, JSONObject>> handlers = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    /** One-time OAuth codes: code -> [email, serviceAccessId]. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    public static StandInServer startWithSampleData() throws IOException {
        StandInServer s = new StandInServer(new File("stubs/server/sample-data.json"));
        s.start();
        return s;
    }

    public StandInServer(File dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        handle("setup", own(this::setup));
        handle("startup", own(this::startup));
        handle("address", own(this::address));
        handle("oauth", own(this::oauth));
        AttendanceServices.register(this);
    }

    interface Service {
        JSONObject answer(JSONObject request) throws Exception;
    }

    static Function<JSONObject, JSONObject> own(Service s) {
        return r -> {
            try {
                return s.answer(r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public JSONObject data() {
        return data;
    }

    public List<JSONObject> received(String service) {
        return received.computeIfAbsent(service, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void handle(String service, Function<JSONObject, JSONObject> h) {
        handlers.put(service, h);
    }

    private void serve(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (service.equals("authorize")) {
                authorize(ex, body);
            } else if (service.startsWith("img/")) {
                send(ex, 200, "image/png", PNG);
            } else {
                JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                received(service).add(req);
                Function<JSONObject, JSONObject> h = handlers.get(service);
                if (h == null)
                    send(ex, 404, "text/plain", ("no service " + service).getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "application/json", h.apply(req).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    /** The user whose key (email or personId) has the value, any case. */
    private JSONObject user(String key, String value) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString(key).equalsIgnoreCase(value))
                return users.optJSONObject(i);
        return null;
    }

    private JSONObject signedIn(String key, String value, String password) {
        JSONObject u = user(key, value);
        return u != null && u.optString("password").equals(password) ? u : null;
    }

    /** The profiles of a group, whether held as a list or as a map of profiles. */
    private static List<JSONObject> profiles(JSONObject group) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = group.optJSONArray("profiles");
        JSONObject map = group.optJSONObject("profiles");
        for (int i = 0; list != null && i < list.length(); i++)
            out.add(list.optJSONObject(i));
        for (int i = 0; map != null && i < map.names().length(); i++)
            out.add(map.optJSONObject(map.names().optString(i)));
        return out;
    }

    /** A profile without matchingRoles is for everyone; else the roles must share one. */
    private static boolean allowed(JSONObject profile, JSONArray roles) throws Exception {
        Object m = profile.opt("matchingRoles");
        if (m == null)
            return true;
        JSONArray need = m instanceof JSONArray ? (JSONArray) m : new JSONArray().put(((JSONObject) m).optString("roleName"));
        for (int i = 0; i < need.length(); i++)
            for (int j = 0; j < roles.length(); j++)
                if (need.getString(i).equals(roles.getString(j)))
                    return true;
        return false;
    }

    /** The first group of the type whose key has the value (any value when null). */
    private JSONObject group(String type, String key, String value) {
        JSONArray groups = data.optJSONObject("organisation").optJSONArray("profileGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g.optString("type").equals(type) && (value == null || value.equals(g.optString(key))))
                return g;
        }
        return null;
    }

    private JSONObject setup(JSONObject r) throws Exception {
        JSONObject org = data.getJSONObject("organisation");
        if (!org.getString("orgCode").equals(r.optString("orgCode", org.getString("orgCode"))))
            return error("Unknown organisation");
        JSONObject a = new JSONObject().put("profileGroups", org.getJSONArray("profileGroups"));
        if (org.getString("anonymousEmail").equalsIgnoreCase(r.optString("email")))
            return a.put("personId", "0").put("userAppRoles", new JSONArray());
        JSONObject u = signedIn("email", r.optString("email"), r.optString("password"));
        if (u == null)
            return error("The email or password is not right.");
        JSONObject tokens = new JSONObject();
        JSONArray groups = org.getJSONArray("profileGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            if (!g.getString("type").equals("CMAUTH"))
                continue;
            for (JSONObject p : profiles(g))
                if (allowed(p, u.getJSONArray("roles")))
                    tokens.put(g.getString("serviceAccessId"), UUID.randomUUID().toString());
        }
        return a.put("personId", u.getString("personId")).put("userAppRoles", u.getJSONArray("roles"))
                .put("firstName", u.getString("firstName")).put("surname", u.getString("surname")).put("cmAuthTokens", tokens);
    }

    /** The profile's startup data, for a user whose roles it allows (or anyone when it names none). */
    private JSONObject startup(JSONObject r) throws Exception {
        String profileId = r.optString("profileId");
        JSONArray groups = data.getJSONObject("organisation").getJSONArray("profileGroups");
        for (int i = 0; i < groups.length(); i++)
            for (JSONObject p : profiles(groups.getJSONObject(i))) {
                if (!p.getString("profileId").equals(profileId))
                    continue;
                JSONObject u = signedIn("personId", r.optString("personId"), r.optString("password"));
                if (p.has("matchingRoles") && (u == null || !allowed(p, u.getJSONArray("roles"))))
                    return error("This profile is not open to you.");
                return data.getJSONObject("startup").getJSONObject(profileId);
            }
        return error("Unknown profile " + profileId);
    }

    /** The profile of the (given) ADDRESS group serving the address: a word of the address is one of its postcodes. */
    private JSONObject address(JSONObject r) throws Exception {
        String[] words = r.optString("address").toUpperCase().split("[^A-Z0-9]+");
        JSONObject g = group("ADDRESS", "groupId", r.optString("groupId", null));
        for (JSONObject p : g == null ? new ArrayList<JSONObject>() : profiles(g)) {
            JSONArray codes = p.getJSONArray("postcodes");
            for (int i = 0; i < codes.length(); i++)
                for (String w : words)
                    if (w.equals(codes.getString(i)))
                        return new JSONObject().put("profile", p);
        }
        return error("No profile serves this address.");
    }

    /** Redeems a one-time code: the user, and the profiles of the code's OAUTH groups open to them. */
    private JSONObject oauth(JSONObject r) throws Exception {
        String[] c = codes.remove(r.optString("code"));
        if (c == null)
            return error("Unknown or used code.");
        JSONObject u = user("email", c[0]), g = group("OAUTH", "serviceAccessId", c[1]);
        JSONArray open = new JSONArray(), groups = data.getJSONObject("organisation").getJSONArray("profileGroups");
        for (int i = 0; i < groups.length(); i++)
            if (groups.getJSONObject(i).optString("serviceAccessId").equals(c[1]))
                for (JSONObject p : profiles(groups.getJSONObject(i)))
                    if (allowed(p, u.getJSONArray("roles")))
                        open.put(p);
        JSONObject userData = new JSONObject();
        for (String k : new String[]{"personId", "password", "firstName", "surname"})
            userData.put(k, u.getString(k));
        return new JSONObject().put("userData", userData.put("emailAddress", u.getString("email"))).put("profiles", open)
                .put("authData", new JSONObject().put("authFailureMessage", open.length() == 0 ? "No profile of " + g.getString("desc") + " is open to you." : ""));
    }

    /**
     * GET: a sign-in form (query redirect_uri, serviceAccessId). POST (form email, password, redirect_uri,
     * serviceAccessId): right credentials redirect to redirect_uri?code=<one-time code>, else the form again.
     */
    private void authorize(HttpExchange ex, String body) throws Exception {
        Map<String, String> f = new HashMap<>();
        String q = ex.getRequestMethod().equals("POST") ? body : ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&"))
            if (pair.contains("="))
                f.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        received("authorize").add(new JSONObject(f));
        String redirect = f.getOrDefault("redirect_uri", ""), sid = f.getOrDefault("serviceAccessId", "");
        if (ex.getRequestMethod().equals("POST") && signedIn("email", f.get("email"), f.get("password")) != null && group("OAUTH", "serviceAccessId", sid) != null) {
            String code = UUID.randomUUID().toString();
            codes.put(code, new String[]{f.get("email"), sid});
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        String page = "<html><body><form method=\"post\" action=\"authorize\">"
                + (ex.getRequestMethod().equals("POST") ? "<p>The email or password is not right.</p>" : "")
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirect) + "\">"
                + "<input type=\"hidden\" name=\"serviceAccessId\" value=\"" + html(sid) + "\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
