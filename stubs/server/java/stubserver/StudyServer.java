// A small in-memory stand-in for the study backend, written from this app's calls (cortex ApiClient,
// LorvirixApi, HeaderInterceptor; axon managers; flask repositories, televisit, environment picker).
// Serves /{org}/v2/... on 127.0.0.1 from objects kept as JSON in memory, seeded from stubs/server/seed.
// Run alone: java -cp <classes>:gson-2.8.6.jar stubserver.StudyServer [port] [seedDir]
// In process: StudyServer s = StudyServer.start(0, Paths.get("stubs/server/seed")); s.baseUrl(); s.stop();
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

public class StudyServer {

    static final String CLIENT_KEY_HEADER = "Lorvirix-Client-Key";
    static final String CSRF_HEADER = "Lorvirix-Csrf-Token";
    static final String COOKIE = "sid";

    /** A fault in the client's format (cortex Fault: object, name, code, errCode, message, reason, path, faults). */
    static class Fault extends RuntimeException {
        final int status; final String code, errCode; final JsonArray faults = new JsonArray();
        Fault(int status, String code, String reason) { this(status, code, reason, null); }
        Fault(int status, String code, String reason, String errCode) {
            super(reason); this.status = status; this.code = code; this.errCode = errCode;
        }
        JsonObject json(String path) {
            JsonObject o = new JsonObject();
            o.addProperty("object", "fault");
            o.addProperty("name", "fault");
            o.addProperty("code", code);
            o.addProperty("errCode", errCode != null ? errCode : code);
            o.addProperty("status", status);
            o.addProperty("message", getMessage());
            o.addProperty("reason", getMessage());
            o.addProperty("path", path);
            o.add("faults", faults);
            return o;
        }
    }

    static class Session { String sid, csrf, accountId; }

    /** One request: path parts after /{org}/v2, query (multi-valued), JSON body, session. */
    class Req {
        HttpExchange ex; String method; List<String> segs; String path;
        Map<String, List<String>> query = new LinkedHashMap<>();
        byte[] body; Session session; String language;

        String q(String k) { List<String> v = query.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        JsonElement json() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return new JsonObject();
            try { return Store.parse(s); } catch (RuntimeException e) { throw new Fault(400, "kInvalidArgument", "body is not JSON"); }
        }
        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new Fault(400, "kInvalidArgument", "a JSON object body is required");
            return e.getAsJsonObject();
        }
        String account() {
            if (session == null) throw new Fault(403, "kNotLoggedIn", "not logged in");
            return session.accountId;
        }
    }

    private final Store store = new Store();
    private final Files files = new Files();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> healthTokens = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private JsonObject org;
    private HttpServer http;

    // ---- lifecycle ---------------------------------------------------------------------------

    public static StudyServer start(int port, Path seedDir) throws IOException {
        StudyServer s = new StudyServer();
        s.seed(seedDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed");
        StudyServer s = start(port, seed);
        System.out.println("study server on " + s.baseUrl() + "  org " + s.orgName() + "  client key " + s.clientKey());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    public int port() { return http.getAddress().getPort(); }
    public String orgName() { return org.get("code").getAsString(); }
    public String clientKey() { return org.get("clientKey").getAsString(); }
    public void stop() { http.stop(0); }

    /** Serves again after stop() on the same port, with the objects and sessions it had (a backend back after an outage). */
    public void restart(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The last location code issued to an account (login answered kNewLocation), or null. */
    public synchronized String verificationCode(String email) {
        JsonObject a = accountByEmail(email);
        return a == null || !a.has("_locationCode") ? null : a.get("_locationCode").getAsString();
    }

    /** The last PIN issued to a public user's email (resend_pin), or null. */
    public synchronized String accessCode(String email) {
        for (JsonObject pu : store.all("c_public_user")) {
            if (email.equalsIgnoreCase(str(pu, "c_email")) && pu.has("_accessCode")) return pu.get("_accessCode").getAsString();
        }
        return null;
    }

    private void seed(Path dir) throws IOException {
        org = read(dir.resolve("org.json")).getAsJsonObject();
        store.loadSchemas(read(dir.resolve("schemas.json")).getAsJsonObject());
        JsonObject seedFiles = read(dir.resolve("files.json")).getAsJsonObject();
        JsonObject objects = read(dir.resolve("study.json")).getAsJsonObject();
        // every object first, so references resolve whatever the order; then the seed files
        for (Map.Entry<String, JsonElement> coll : objects.entrySet()) {
            if (coll.getKey().startsWith("_")) continue; // "_about": what the file is
            for (JsonElement o : coll.getValue().getAsJsonArray()) store.insert(coll.getKey(), o.getAsJsonObject(), null);
        }
        for (Map<String, JsonObject> m : store.data.values()) for (JsonObject doc : m.values()) seedFiles(doc, doc, "/" + store.schemas.get(doc.get("object").getAsString()).plural + "/" + doc.get("_id").getAsString(), seedFiles);
    }

    /** Seed file values {"seed":"name"} become stored files with their bytes from files.json. */
    private void seedFiles(JsonObject owner, JsonObject node, String path, JsonObject seedFiles) {
        for (Map.Entry<String, JsonElement> e : node.entrySet()) {
            JsonElement v = e.getValue();
            String p = path + "/" + e.getKey();
            if (v.isJsonObject() && v.getAsJsonObject().has("seed")) {
                String name = v.getAsJsonObject().get("seed").getAsString();
                JsonObject f = seedFiles.getAsJsonObject(name);
                JsonObject value = new JsonObject();
                value.addProperty("path", p);
                files.store(value, "content", name, f.get("mime").getAsString(), Base64.getDecoder().decode(f.get("base64").getAsString()), null);
                e.setValue(value);
            } else if (v.isJsonObject()) {
                seedFiles(owner, v.getAsJsonObject(), p, seedFiles);
            } else if (v.isJsonArray()) {
                for (JsonElement el : v.getAsJsonArray()) {
                    if (el.isJsonObject() && el.getAsJsonObject().has("_id")) {
                        seedFiles(owner, el.getAsJsonObject(), p + "/" + el.getAsJsonObject().get("_id").getAsString(), seedFiles);
                    }
                }
            }
        }
    }

    private static JsonElement read(Path p) throws IOException {
        return Store.parse(new String(java.nio.file.Files.readAllBytes(p), StandardCharsets.UTF_8));
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        try {
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                dispatch(ex, path, body);
            }
        } catch (Fault f) {
            send(ex, f.status, localize(f.json(path), ex.getRequestHeaders().getFirst("Accept-Language")));
        } catch (IllegalArgumentException | IllegalStateException | com.google.gson.JsonParseException e) {
            // a query or body the stand-in cannot read (not JSON, wrong shape, unknown operator)
            send(ex, 400, new Fault(400, "kInvalidArgument", String.valueOf(e.getMessage())).json(path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new Fault(500, "kError", String.valueOf(e.getMessage())).json(path));
        } finally {
            ex.close();
        }
    }

    /** A fault's reason in the request's language where a study has it in c_localized_faults. */
    private synchronized JsonObject localize(JsonObject fault, String acceptLanguage) {
        String lang = acceptLanguage == null ? org.get("locale").getAsString() : acceptLanguage.split(",")[0].trim().replace('-', '_');
        for (JsonObject st : store.all("c_study")) {
            JsonElement lf = st.get("c_localized_faults");
            if (lf == null || !lf.isJsonObject()) continue;
            for (String key : new String[]{str(fault, "errCode"), str(fault, "code")}) {
                JsonElement msgs = key == null ? null : lf.getAsJsonObject().get(key);
                if (msgs == null || !msgs.isJsonObject()) continue;
                JsonElement msg = msgs.getAsJsonObject().has(lang) ? msgs.getAsJsonObject().get(lang)
                        : msgs.getAsJsonObject().get(lang.split("_")[0]);
                if (msg != null) {
                    fault.add("reason", msg);
                    fault.add("message", msg);
                    return fault;
                }
            }
        }
        return fault;
    }

    private void dispatch(HttpExchange ex, String path, byte[] body) throws IOException {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
        // signed file URLs and upload slots live outside the org prefix
        if (parts.size() == 2 && parts.get(0).equals("files") && ex.getRequestMethod().equals("GET")) {
            Files.Blob b = files.blobs.get(parts.get(1));
            if (b == null) throw new Fault(404, "kNotFound", "no such file");
            sendBytes(ex, b);
            return;
        }
        if (parts.size() == 2 && parts.get(0).equals("upload") && ex.getRequestMethod().equals("POST")) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || !files.upload(parts.get(1), ct, body)) throw new Fault(403, "kAccessDenied", "upload slot expired or invalid");
            send(ex, 201, result(new JsonPrimitive(true)));
            return;
        }
        // Retrofit resolves a context with a leading "/" (e.g. "/routes/task_response") against the
        // host root, dropping /{org}/v2: such paths are read as paths of this org
        if (parts.size() < 2 || !parts.get(1).equals("v2")) {
            parts.add(0, "v2");
            parts.add(0, orgName());
        }
        if (!parts.get(0).equals(orgName())) throw new Fault(404, "kNotFound", "organization " + parts.get(0) + " not found");

        Req r = new Req();
        r.ex = ex; r.method = ex.getRequestMethod(); r.body = body;
        r.segs = parts.subList(2, parts.size());
        r.path = "/" + String.join("/", r.segs);
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = dec(eq < 0 ? kv : kv.substring(0, eq)).replace("[]", "");
                r.query.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : dec(kv.substring(eq + 1)));
            }
        }
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        r.language = lang == null ? null : lang.split(",")[0].trim().replace('-', '_');

        // the environment picker asks for the client key before it has one
        if (r.segs.size() == 2 && r.segs.get(0).equals("routes") && r.segs.get(1).equals("client_key") && r.method.equals("GET")) {
            send(ex, 200, result(new JsonPrimitive(clientKey())));
            return;
        }
        if (!clientKey().equals(ex.getRequestHeaders().getFirst(CLIENT_KEY_HEADER))) {
            throw new Fault(403, "kAccessDenied", "missing or unknown client key");
        }
        r.session = session(ex);
        JsonElement out = route(r);
        if (out == SENT) return;
        send(ex, 200, out);
    }

    /** The session of the request: its cookie names a live session and the CSRF header matches. */
    private Session session(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies) {
            for (String c : line.split(";")) {
                c = c.trim();
                if (!c.startsWith(COOKIE + "=")) continue;
                Session s = sessions.get(c.substring(COOKIE.length() + 1));
                if (s == null) continue;
                if (!s.csrf.equals(ex.getRequestHeaders().getFirst(CSRF_HEADER))) {
                    throw new Fault(403, "kCSRFTokenMismatch", "the CSRF token does not match the session");
                }
                return s;
            }
        }
        return null;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        absolutize(body, "http://" + (host != null ? host : "127.0.0.1:" + port()));
        byte[] b = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private void sendBytes(HttpExchange ex, Files.Blob b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", b.mime);
        ex.sendResponseHeaders(200, b.bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b.bytes); }
    }

    /** File URLs are kept relative in the store and made absolute for the host the client used. */
    private static void absolutize(JsonElement e, String origin) {
        if (e.isJsonArray()) for (JsonElement el : e.getAsJsonArray()) absolutize(el, origin);
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            JsonElement v = en.getValue();
            if ((en.getKey().equals("url") || en.getKey().equals("uploadUrl")) && v.isJsonPrimitive()
                    && (v.getAsString().startsWith("/files/") || v.getAsString().startsWith("/upload/"))) {
                en.setValue(new JsonPrimitive(origin + v.getAsString()));
            } else {
                absolutize(v, origin);
            }
        }
    }

    /** Returned by a route that has already sent raw bytes. */
    private static final JsonObject SENT = new JsonObject();

    static JsonObject result(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("object", "result");
        o.add("data", data);
        return o;
    }

    // ---- routing -----------------------------------------------------------------------------

    private JsonElement route(Req r) throws IOException {
        List<String> s = r.segs;
        String m = r.method;
        if (s.isEmpty() && m.equals("GET")) return orgInfo(false);
        String head = s.get(0);
        switch (head) {
            case "bundles":
                if (s.size() == 3) return bundle(s.get(1), s.get(2));
                break;
            case "schemas":
                if (s.size() == 1) return Store.list(store.schemaDocuments(), false);
                break;
            case "orgs":
                if (s.size() == 2 && s.get(1).equals(org.get("_id").getAsString()) && m.equals("PUT")) {
                    r.account();
                    JsonObject b = r.obj();
                    for (String k : new String[]{"name", "locale", "website"}) if (b.has(k)) org.add(k, b.get(k));
                    return orgInfo(true);
                }
                if (s.size() == 2 && s.get(1).equals(org.get("_id").getAsString()) && m.equals("GET")) return orgInfo(true);
                throw new Fault(404, "kNotFound", "no such org");
            case "accounts": {
                JsonElement a = accounts(r);
                if (a != null) return a;
                break;
            }
            case "routes":
                if (s.size() == 2) return routes(r, s.get(1));
                break;
            case "account":
                if (s.size() == 3 && s.get(2).equals("c_health_data") && m.equals("POST")) return healthData(r, s.get(1));
                break;
            case "connections": return connections(r);
            case "notifications": return notifications(r);
            default:
                break;
        }
        // the connections of an object (or a team): POST invites its targets, GET lists them
        if (s.size() == 3 && s.get(2).equals("connections")) return objectConnections(r);
        // stored files by property or facet path
        if (m.equals("GET") && files.byPath.containsKey(r.path)) {
            sendBytes(r.ex, files.blobs.get(files.byPath.get(r.path)));
            return SENT;
        }
        if (m.equals("PUT") && r.path.endsWith("refresh")) {
            String prop = r.path.substring(0, r.path.length() - "refresh".length()).replaceAll("/$", "");
            JsonArray slots = files.refresh(store, prop, r.json().getAsJsonArray());
            if (slots == null) throw new Fault(404, "kNotFound", "no such file property");
            return Store.list(slots, false);
        }
        if (store.pluralToName.containsKey(head)) return objects(r);
        throw new Fault(404, "kNotFound", "no such route " + r.path);
    }

    private JsonObject orgInfo(boolean full) {
        JsonObject o = new JsonObject();
        o.add("_id", org.get("_id"));
        o.addProperty("object", "org");
        o.add("name", org.get("name"));
        o.add("code", org.get("code"));
        o.add("locale", org.get("locale"));
        o.add("bundleVersion", org.get("bundleVersion"));
        o.addProperty("schemasETag", store.schemasETag());
        if (full) {
            o.add("roles", new JsonArray());
            o.addProperty("state", "enabled");
            o.add("website", org.get("website"));
        }
        return o;
    }

    private JsonObject bundle(String locale, String version) {
        if (!version.equals(org.get("bundleVersion").getAsString())) throw new Fault(404, "kNotFound", "no bundle version " + version);
        JsonObject bundles = org.getAsJsonObject("bundles");
        JsonObject strings = bundles.has(locale) ? bundles.getAsJsonObject(locale) : bundles.getAsJsonObject(org.get("locale").getAsString());
        JsonObject b = new JsonObject();
        b.addProperty("object", "bundle");
        b.add("org", org.get("_id"));
        b.addProperty("version", version);
        b.addProperty("locale", locale);
        b.add("strings", strings.get("strings").deepCopy());
        b.add("faults", strings.get("faults").deepCopy());
        b.add("tutorials", new JsonObject());
        return b;
    }

    // ---- accounts ----------------------------------------------------------------------------

    private JsonObject accountByEmail(String email) {
        if (email == null) return null;
        for (JsonObject a : store.all("account")) if (email.equalsIgnoreCase(str(a, "email"))) return a;
        return null;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonObject() ? Store.idOf(e) : e.getAsString();
    }

    private JsonObject renderAccount(JsonObject a) {
        return store.render(a, Collections.<String>emptySet(), null);
    }

    private JsonElement accounts(Req r) {
        List<String> s = r.segs;
        String m = r.method;
        String what = s.size() > 1 ? s.get(1) : "";
        if (s.size() == 2 && what.equals("login") && m.equals("POST")) return login(r);
        if (s.size() == 3 && what.equals("me") && s.get(2).equals("logout") && m.equals("POST")) {
            if (r.session != null) sessions.remove(r.session.sid);
            r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
            return result(new JsonPrimitive(true));
        }
        if (s.size() == 2 && what.equals("me") && m.equals("GET")) return renderAccount(store.get("account", r.account()));
        if (s.size() == 2 && what.equals("status") && m.equals("GET")) {
            JsonObject d = new JsonObject();
            d.addProperty("loggedin", r.session != null);
            return result(d);
        }
        if (s.size() == 2 && what.equals("request-password-reset") && m.equals("POST")) {
            JsonObject a = accountByEmail(str(r.obj(), "email"));
            if (a != null) {
                a.addProperty("_resetToken", files.token());
                System.out.println("password reset token for " + str(a, "email") + ": " + a.get("_resetToken").getAsString());
            }
            return result(new JsonPrimitive(true));
        }
        if (s.size() == 2 && what.equals("register") && m.equals("POST")) return register(r);
        if (s.size() == 2 && what.equals("reset-password") && m.equals("POST")) {
            JsonObject b = r.obj();
            JsonObject a = null;
            for (JsonObject x : store.all("account")) if (str(b, "token") != null && str(b, "token").equals(str(x, "_resetToken"))) a = x;
            if (a == null) throw new Fault(400, "kInvalidArgument", "The password reset link is not valid or has expired.");
            if (str(b, "password") == null) throw new Fault(400, "kInvalidArgument", "A new password is required.");
            a.add("_password", b.get("password"));
            a.remove("_resetToken");
            return result(new JsonPrimitive(true));
        }
        if (s.size() == 3 && what.equals("me") && s.get(2).equals("update-password") && m.equals("POST")) {
            JsonObject b = r.obj(), a = store.get("account", r.account());
            if (!String.valueOf(str(a, "_password")).equals(str(b, "current"))) throw new Fault(403, "kInvalidCredentials", "The current password is not correct.");
            if (str(b, "password") == null) throw new Fault(400, "kInvalidArgument", "A new password is required.");
            a.add("_password", b.get("password"));
            return result(new JsonPrimitive(true));
        }
        if (s.size() == 3 && what.equals("me") && s.get(2).equals("resend-verification") && m.equals("POST")) {
            JsonObject a = store.get("account", r.account());
            if ("verified".equals(str(a, "state"))) throw new Fault(400, "kInvalidArgument", "This account is verified already.");
            a.addProperty("_activationToken", files.token());
            System.out.println("activation token for " + str(a, "email") + ": " + str(a, "_activationToken"));
            return result(new JsonPrimitive(true));
        }
        if (s.size() == 2 && m.equals("POST")) {
            // activation: POST accounts/{token} with the token sent at registration verifies the account
            for (JsonObject a : store.all("account")) {
                if (!what.equals(str(a, "_activationToken"))) continue;
                a.remove("_activationToken");
                store.apply("account", a, one("state", "verified"), files);
                return result(new JsonPrimitive(true));
            }
            throw new Fault(400, "kInvalidArgument", "The activation link is not valid or has expired.");
        }
        if (s.size() == 2 && m.equals("PUT")) {
            if (!what.equals(r.account())) throw new Fault(403, "kAccessDenied", "only your own account can be changed");
            JsonObject body = r.obj();
            for (String k : new String[]{"email", "password", "roles", "state", "locked"}) body.remove(k);
            JsonObject a = store.get("account", what);
            store.apply("account", a, body, files);
            return renderAccount(a);
        }
        return null; // GET accounts/{id} goes to the generic object reader
    }

    /** accounts/register: a new, unverified account (no session: the client logs in next) and its activation token. */
    private JsonObject register(Req r) {
        JsonObject b = r.obj();
        if (str(b, "email") == null || str(b, "password") == null) throw new Fault(400, "kInvalidArgument", "An email address and a password are required.");
        if (accountByEmail(str(b, "email")) != null) throw new Fault(400, "kDuplicateKey", "An account with this email address already exists.");
        JsonObject a = b.deepCopy();
        for (String k : new String[]{"password", "location", "token", "role", "roles", "state", "locked"}) a.remove(k);
        a.add("roles", new JsonArray());
        a.addProperty("state", "unverified");
        a.addProperty("locked", false);
        a.addProperty("activationRequired", false);
        if (r.language != null) a.addProperty("locale", r.language);
        JsonObject acc = store.insert("account", a, files);
        acc.add("_password", b.get("password"));
        acc.addProperty("_activationToken", files.token());
        System.out.println("activation token for " + str(acc, "email") + ": " + str(acc, "_activationToken"));
        return renderAccount(acc);
    }

    private JsonObject login(Req r) {
        JsonObject b = r.obj();
        JsonObject a = accountByEmail(str(b, "email"));
        String pw = str(b, "password");
        if (a == null || pw == null || !pw.equals(str(a, "_password"))) {
            throw new Fault(403, "kInvalidCredentials", "Invalid email/password combination.");
        }
        if (a.has("locked") && a.get("locked").getAsBoolean()) throw new Fault(403, "kAccountLocked", "This account is locked.");
        JsonObject loc = b.has("location") && b.get("location").isJsonObject() ? b.getAsJsonObject("location") : new JsonObject();
        String where = str(loc, "locationName") == null ? "unknown" : str(loc, "locationName");
        if (a.has("_verifyLocations") && a.get("_verifyLocations").getAsBoolean()) {
            JsonArray known = a.has("_locations") ? a.getAsJsonArray("_locations") : new JsonArray();
            if (!known.contains(new JsonPrimitive(where))) {
                String code = str(loc, "verificationToken");
                if (code != null && code.equals(str(a, "_locationCode"))) {
                    known.add(where);
                    a.add("_locations", known);
                    a.remove("_locationCode");
                } else {
                    boolean retry = code != null;
                    a.addProperty("_locationCode", String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
                    System.out.println("location code for " + str(a, "email") + " at " + where + ": " + str(a, "_locationCode"));
                    if (retry) throw new Fault(403, "kUnverifiedLocation", "The verification code is not valid; a new code has been sent.");
                    throw new Fault(403, "kNewLocation", "Please verify this new location with the code sent to your email address.");
                }
            }
        }
        if (str(loc, "fcmRegistrationToken") != null) a.add("_fcmToken", loc.get("fcmRegistrationToken"));
        Session ses = new Session();
        ses.sid = files.token(); ses.csrf = files.token(); ses.accountId = str(a, "_id");
        sessions.put(ses.sid, ses);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + ses.sid + "; Path=/; HttpOnly");
        r.ex.getResponseHeaders().set(CSRF_HEADER, ses.csrf);
        return renderAccount(a);
    }

    // ---- named routes ------------------------------------------------------------------------

    private JsonObject study(String id) {
        JsonObject st = store.get("c_study", id);
        if (st == null) throw new Fault(404, "kNotFound", "study not found");
        return st;
    }

    private JsonObject publicUser(String id) {
        JsonObject pu = store.get("c_public_user", id);
        if (pu == null) throw new Fault(404, "kNotFound", "public user not found");
        return pu;
    }

    private static final Set<String> TASK_EXPAND = Store.expandSet(Arrays.asList(
            "c_study", "c_group_tasks.c_assignment.c_steps", "c_group_tasks.c_assignment.c_branches"));

    private JsonElement routes(Req r, String name) {
        switch (name) {
            case "public_studies": {
                JsonArray arr = new JsonArray();
                for (JsonObject st : store.all("c_study")) {
                    JsonObject o = new JsonObject();
                    o.add("_id", st.get("_id"));
                    o.addProperty("object", "c_study");
                    o.add("c_name", st.get("c_name"));
                    o.addProperty("c_public", st.has("c_public") && st.get("c_public").getAsBoolean());
                    arr.add(o);
                }
                return Store.list(arr, false);
            }
            case "get_public_group": {
                JsonObject st = study(r.q("c_study"));
                String gid = str(st, "_publicGroup");
                if (r.q("c_public_user") != null) {
                    JsonObject pu = publicUser(r.q("c_public_user"));
                    if (str(pu, "c_group") != null) gid = str(pu, "c_group");
                }
                return store.render(store.get("c_group", gid), TASK_EXPAND, null);
            }
            case "get_group_tasks": {
                String acc = r.account();
                JsonArray arr = new JsonArray();
                for (JsonObject g : groupsOf(acc, r.q("c_study"))) {
                    for (Store.Prop p : store.schemas.get("c_group").props.values()) {
                        if (!p.name.equals("c_group_tasks")) continue;
                        for (JsonObject gt : store.reverse(p, str(g, "_id"))) arr.add(store.render(gt, Store.sub(TASK_EXPAND, "c_group_tasks"), null));
                    }
                }
                return Store.list(arr, false);
            }
            case "study_subject_information": return subjectInformation(r);
            case "resend_pin": {
                String email = str(r.obj(), "c_email");
                JsonObject found = null;
                for (JsonObject pu : store.all("c_public_user")) if (email != null && email.equalsIgnoreCase(str(pu, "c_email"))) found = pu;
                if (found == null) throw new Fault(404, "kNotFound", "no invitation for this email address");
                found.addProperty("_accessCode", String.format("%06d", new java.security.SecureRandom().nextInt(1000000)));
                System.out.println("PIN for " + email + ": " + str(found, "_accessCode"));
                return result(new JsonPrimitive(true));
            }
            case "research_auth": return researchAuth(r);
            case "research_register": return researchRegister(r);
            case "password_strength": return result(passwordStrength(str(r.obj(), "password")));
            case "get_signed_docs": return signedDocs(r);
            case "create_task_response": return createTaskResponse(r);
            case "update_public_response": {
                JsonObject b = r.obj();
                JsonObject tr = store.get("c_task_response", str(b, "c_task_response"));
                if (tr == null) throw new Fault(404, "kNotFound", "task response not found");
                JsonObject d = b.getAsJsonObject("taskResponseData");
                if (d == null || str(tr, "c_public_user") == null || !str(tr, "c_public_user").equals(str(d, "c_public_user"))) {
                    throw new Fault(403, "kAccessDenied", "not your task response");
                }
                JsonObject upd = new JsonObject();
                for (String k : new String[]{"c_completed", "c_success"}) if (d.has(k)) upd.add(k, d.get(k));
                store.apply("c_task_response", tr, upd, files);
                return store.render(tr, Collections.<String>emptySet(), null);
            }
            case "task_response": {
                List<JsonObject> docs = new ArrayList<>();
                for (JsonObject tr : store.all("c_task_response")) if (str(tr, "c_public_user") != null) docs.add(tr);
                return listOrPipeline(r, "c_task_response", docs);
            }
            case "leave_study": {
                JsonObject b = r.obj();
                String sid = str(b, "c_study");
                study(sid);
                if (str(b, "account") != null) {
                    if (r.session == null || !r.session.accountId.equals(str(b, "account"))) throw new Fault(403, "kAccessDenied", "not your account");
                    for (JsonObject g : groupsOf(r.session.accountId, sid)) g.getAsJsonArray("_accounts").remove(new JsonPrimitive(r.session.accountId));
                } else {
                    JsonObject pu = publicUser(str(b, "c_public_user"));
                    pu.addProperty("c_state", "withdrawn");
                }
                return result(new JsonPrimitive(true));
            }
            case "healthDataUploadToken": {
                String tok = files.token();
                healthTokens.put(tok, r.account());
                return result(new JsonPrimitive(tok));
            }
            default:
                throw new Fault(404, "kNotFound", "no such route " + name);
        }
    }

    /** The study's groups the account belongs to. */
    private List<JsonObject> groupsOf(String accountId, String studyId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : store.all("c_group")) {
            if (studyId != null && !studyId.equals(str(g, "c_study"))) continue;
            if (g.has("_accounts") && g.getAsJsonArray("_accounts").contains(new JsonPrimitive(accountId))) out.add(g);
        }
        return out;
    }

    private JsonObject subjectInformation(Req r) {
        JsonObject st = study(r.q("c_study"));
        String sid = str(st, "_id");
        JsonObject pu = null;
        if (r.q("c_invite_token") != null) {
            for (JsonObject p : store.all("c_public_user")) if (r.q("c_invite_token").equals(str(p, "_inviteToken")) && sid.equals(str(p, "c_study"))) pu = p;
            if (pu == null) throw new Fault(400, "kInvalidArgument", "This invitation is not valid.");
        } else if (r.q("c_email") != null) {
            for (JsonObject p : store.all("c_public_user")) {
                if (r.q("c_email").equalsIgnoreCase(str(p, "c_email")) && sid.equals(str(p, "c_study"))
                        && r.q("c_access_code") != null && r.q("c_access_code").equals(str(p, "_accessCode"))) pu = p;
            }
            if (pu == null) throw new Fault(400, "kInvalidArgument", "The email address or the PIN is not valid.");
        } else if (r.q("c_public_user") != null && store.get("c_public_user", r.q("c_public_user")) != null
                && sid.equals(str(store.get("c_public_user", r.q("c_public_user")), "c_study"))) {
            pu = store.get("c_public_user", r.q("c_public_user"));
        } else if (!(st.has("c_requires_invite") && st.get("c_requires_invite").getAsBoolean())) {
            JsonObject b = new JsonObject();
            b.addProperty("c_study", sid);
            b.addProperty("c_group", str(st, "_publicGroup"));
            b.addProperty("c_state", "active");
            pu = store.insert("c_public_user", b, files);
        }
        if (pu != null && str(pu, "c_account") == null) {
            JsonObject acc = accountByEmail(str(pu, "c_email"));
            if (acc != null) store.apply("c_public_user", pu, one("c_account", str(acc, "_id")), files);
        }
        JsonObject d = new JsonObject();
        d.add("c_study", store.render(st, Collections.<String>emptySet(), null));
        if (pu != null) d.add("c_public_user", store.render(pu, Collections.<String>emptySet(), null));
        return result(d);
    }

    private static JsonObject one(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    /** Moves a public user's answers to the account: c_account and the account's group on each. */
    private void link(JsonObject pu, String accountId, String groupId) {
        store.apply("c_public_user", pu, one("c_account", accountId), files);
        for (String type : new String[]{"c_task_response", "c_step_response"}) {
            for (JsonObject o : store.all(type)) {
                if (!str(pu, "_id").equals(str(o, "c_public_user"))) continue;
                JsonObject upd = one("c_account", accountId);
                upd.addProperty("c_group", groupId);
                store.apply(type, o, upd, files);
            }
        }
    }

    private JsonObject groupResult(String gid) {
        JsonObject d = new JsonObject();
        if (gid != null) d.add("c_group", store.render(store.get("c_group", gid), Collections.<String>emptySet(), null));
        return result(d);
    }

    private JsonObject researchAuth(Req r) {
        JsonObject b = r.obj();
        String acc = str(b, "account");
        if (r.session == null || !r.session.accountId.equals(acc)) throw new Fault(403, "kAccessDenied", "not your account");
        JsonObject st = study(str(b, "c_study"));
        List<JsonObject> groups = groupsOf(acc, str(st, "_id"));
        if (groups.isEmpty()) throw new Fault(400, "kInvalidArgument", "This account is not enrolled in the study.", "axon.invalidArgument.userNotEnrolled");
        String gid = str(groups.get(0), "_id");
        if (str(b, "c_public_user") != null) {
            JsonObject pu = store.get("c_public_user", str(b, "c_public_user"));
            if (pu != null && str(pu, "c_account") == null) link(pu, acc, gid);
        }
        return groupResult(gid);
    }

    private JsonObject researchRegister(Req r) {
        JsonObject b = r.obj();
        JsonObject pu = publicUser(str(b, "c_public_user"));
        JsonObject in = b.has("account") && b.get("account").isJsonObject() ? b.getAsJsonObject("account") : new JsonObject();
        String email = str(in, "email"), pw = str(in, "password");
        if (str(pu, "c_account") != null || accountByEmail(email) != null) {
            throw new Fault(400, "kInvalidArgument", "An account already exists for this participant.", "axon.invalidArgument.publicUserExists");
        }
        Fault invalid = new Fault(400, "kValidationError", "Validation error.");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) invalid.faults.add(new Fault(400, "kInvalidArgument", "A valid email address is required.").json("email"));
        if (pw == null || pw.length() < 8) invalid.faults.add(new Fault(400, "kInvalidArgument", "The password must have at least 8 characters.").json("password"));
        if (!in.has("name") || !in.get("name").isJsonObject()) invalid.faults.add(new Fault(400, "kInvalidArgument", "A first and last name are required.").json("name"));
        if (invalid.faults.size() > 0) throw invalid;
        JsonObject a = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String k = e.getKey();
            if (k.equals("password") || k.equals("location") || k.equals("token") || k.equals("role")) continue;
            a.add(k, e.getValue());
        }
        a.add("roles", new JsonArray());
        a.addProperty("state", "verified");
        a.addProperty("locked", false);
        a.addProperty("activationRequired", false);
        if (r.language != null) a.addProperty("locale", r.language);
        JsonObject acc = store.insert("account", a, files);
        acc.addProperty("_password", pw);
        JsonObject st = study(str(pu, "c_study"));
        String gid = str(st, "_enrollGroup");
        store.get("c_group", gid).getAsJsonArray("_accounts").add(str(acc, "_id"));
        link(pu, str(acc, "_id"), gid);
        return groupResult(gid);
    }

    private static JsonObject passwordStrength(String pw) {
        if (pw == null) pw = "";
        int classes = 0;
        for (String re : new String[]{".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"}) if (pw.matches(re)) classes++;
        int score = Math.min(4, (pw.length() >= 8 ? 1 : 0) + (pw.length() >= 12 ? 1 : 0) + Math.max(0, classes - 1));
        JsonObject d = new JsonObject();
        d.addProperty("score", score);
        d.addProperty("isValid", pw.length() >= 8 && score >= 2);
        d.addProperty("valid", pw.length() >= 8 && score >= 2);
        JsonObject fb = new JsonObject();
        JsonArray sug = new JsonArray();
        if (pw.length() < 8) sug.add("Use at least 8 characters.");
        if (classes < 3) sug.add("Mix upper and lower case letters, digits and symbols.");
        fb.addProperty("warning", score < 2 ? "This password is easy to guess." : "");
        fb.add("suggestions", sug);
        d.add("feedback", fb);
        return d;
    }

    private JsonObject signedDocs(Req r) {
        String acc = r.q("c_account"), pu = r.q("c_public_user"), task = r.q("c_task"), st = r.q("c_study");
        if (acc != null && (r.session == null || !r.session.accountId.equals(acc))) throw new Fault(403, "kAccessDenied", "not your account");
        if (acc == null && pu == null) throw new Fault(400, "kInvalidArgument", "c_account or c_public_user is required");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject sr : store.all("c_step_response")) {
            if (!"c_consent_review".equals(str(sr, "type")) || !sr.has("c_file")) continue;
            if (acc != null ? !acc.equals(str(sr, "c_account")) : !pu.equals(str(sr, "c_public_user"))) continue;
            if (task != null && !task.equals(str(sr, "c_task"))) continue;
            if (st != null && !st.equals(str(sr, "c_study"))) continue;
            found.add(sr);
        }
        Store.sort(found, Store.parse("{\"created\":-1}").getAsJsonObject());
        if (task != null && found.size() > 1) found = found.subList(0, 1);
        JsonArray arr = new JsonArray();
        for (JsonObject sr : found) {
            JsonObject f = sr.getAsJsonObject("c_file");
            if (!f.has("url")) {
                if (task != null) throw new Fault(400, "kMediaNotReady", "The signed document is not ready yet.");
                continue;
            }
            JsonObject o = new JsonObject();
            o.add("_id", sr.get("_id"));
            o.addProperty("object", "c_step_response");
            o.add("created", sr.get("created"));
            o.add("c_task", sr.get("c_task"));
            o.add("c_file", f.deepCopy());
            arr.add(o);
        }
        return Store.list(arr, false);
    }

    /** The submitting user: a logged-in account, or a public user of the study. */
    private void checkSubmitter(Req r, JsonObject b) {
        String acc = str(b, "c_account");
        if (acc != null) {
            if (r.session == null) throw new Fault(403, "kSessionExpired", "Your session has expired. Please log in again.");
            if (!r.session.accountId.equals(acc)) throw new Fault(403, "kAccessDenied", "not your account");
        } else if (str(b, "c_public_user") == null || store.get("c_public_user", str(b, "c_public_user")) == null) {
            throw new Fault(400, "kInvalidArgument", "c_account or a known c_public_user is required");
        }
    }

    private JsonObject createTaskResponse(Req r) {
        JsonObject b = r.obj().getAsJsonObject("c_task_response");
        if (b == null) throw new Fault(400, "kInvalidArgument", "c_task_response is required");
        checkSubmitter(r, b);
        if (store.get("c_task", str(b, "c_task")) == null) throw new Fault(404, "kNotFound", "task not found");
        JsonArray steps = b.has("c_step_responses") ? b.getAsJsonArray("c_step_responses") : new JsonArray();
        JsonObject trBody = b.deepCopy();
        trBody.remove("c_step_responses");
        JsonObject tr = store.insert("c_task_response", trBody, files);
        JsonArray created = new JsonArray();
        for (JsonElement e : steps) {
            JsonObject sb = e.getAsJsonObject().deepCopy();
            sb.addProperty("c_task_response", str(tr, "_id"));
            JsonObject sr = store.insert("c_step_response", sb, files);
            created.add(store.render(sr, Collections.<String>emptySet(), null));
        }
        JsonObject out = store.render(tr, Collections.<String>emptySet(), null);
        out.add("c_step_responses", Store.list(created, false));
        return out;
    }

    private JsonElement healthData(Req r, String accountId) {
        String auth = r.ex.getRequestHeaders().getFirst("Authorization");
        String tok = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (tok == null || !accountId.equals(healthTokens.get(tok))) throw new Fault(403, "kAccessDenied", "invalid upload token");
        JsonElement body = r.json();
        if (!body.isJsonArray()) throw new Fault(400, "kInvalidArgument", "an array of records is required");
        Set<String> known = new HashSet<>();
        for (JsonObject h : store.all("c_health_data")) if (str(h, "c_uuid") != null) known.add(str(h, "c_uuid"));
        JsonArray created = new JsonArray();
        Fault dup = new Fault(400, "kValidationError", "Some records already exist.");
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            if (known.contains(str(rec, "c_uuid"))) {
                dup.faults.add(new Fault(400, "kDuplicateKey", "duplicate c_uuid " + str(rec, "c_uuid")).json("c_uuid"));
                continue;
            }
            rec.addProperty("c_account", accountId);
            known.add(str(rec, "c_uuid"));
            created.add(store.render(store.insert("c_health_data", rec, files), Collections.<String>emptySet(), null));
        }
        if (created.size() == 0 && dup.faults.size() > 0) throw dup;
        return Store.list(created, false);
    }

    // ---- connections and notifications -------------------------------------------------------

    /** The connection's target is the request's account, by account or by email. */
    private boolean isTarget(Req r, JsonObject c) {
        JsonObject t = c.getAsJsonObject("target");
        String email = str(t, "email");
        return r.account().equals(str(t, "account")) || email != null && email.equalsIgnoreCase(str(store.get("account", r.account()), "email"));
    }

    private boolean isParty(Req r, JsonObject c) {
        return r.account().equals(str(c, "creator")) || isTarget(r, c);
    }

    /** A connection by its token (the token is its own pass) or by id (its creator and target only). */
    private JsonObject connection(Req r, String idOrToken) {
        for (JsonObject c : store.all("connection")) {
            if (idOrToken.equals(str(c, "token")) || idOrToken.equals(str(c, "_id")) && r.session != null && isParty(r, c)) return c;
        }
        throw new Fault(404, "kNotFound", "connection " + idOrToken + " not found");
    }

    private JsonElement objectConnections(Req r) {
        String id = r.segs.get(1), type = store.pluralToName.get(r.segs.get(0));
        r.account();
        JsonObject context;
        if (r.segs.get(0).equals("team")) {
            context = one("_id", id);
            context.addProperty("object", "team");
            context.addProperty("path", "/team/" + id);
        } else {
            JsonObject o = type == null ? null : store.get(type, id);
            if (o == null || !visible(r, o)) throw new Fault(404, "kNotFound", r.segs.get(0) + " " + id + " not found");
            context = store.ref(type, id);
        }
        if (r.method.equals("GET")) {
            List<JsonObject> docs = new ArrayList<>();
            for (JsonObject c : store.all("connection")) if (id.equals(str(c, "context")) && isParty(r, c)) docs.add(c);
            return listOrPipeline(r, "connection", docs);
        }
        if (!r.method.equals("POST")) throw new Fault(404, "kNotFound", "no such route " + r.path);
        JsonObject b = r.obj();
        if (!b.has("targets") || !b.get("targets").isJsonArray()) throw new Fault(400, "kInvalidArgument", "targets are required");
        JsonArray created = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("targets")) {
            // an account by id, an email address, or another object (a team invite names one)
            JsonObject t = e.getAsJsonObject(), target = new JsonObject(), c = new JsonObject();
            String notified = null;
            if ("account".equals(str(t, "object"))) {
                if (store.get("account", str(t, "_id")) == null) throw new Fault(404, "kNotFound", "account " + str(t, "_id") + " not found");
                target.add("account", store.ref("account", str(t, "_id")));
                notified = str(t, "_id");
            } else if (str(t, "email") != null) {
                target.add("email", t.get("email"));
                notified = str(accountByEmail(str(t, "email")), "_id");
            } else {
                target.add("object", t.get("object"));
                target.add("_id", t.get("_id"));
            }
            if (t.has("name")) target.add("name", t.get("name"));
            c.addProperty("creator", r.account());
            c.add("context", context);
            c.add("target", target);
            c.addProperty("state", t.has("auto") && t.get("auto").getAsBoolean() ? 1 : 0);
            c.add("access", t.get("access"));
            c.addProperty("token", files.token());
            c = store.insert("connection", c, files);
            if (notified != null) {
                JsonObject n = one("_account", notified);
                n.addProperty("type", "connection");
                n.add("context", store.ref("connection", str(c, "_id")));
                store.insert("notification", n, files);
            }
            created.add(store.render(c, Collections.<String>emptySet(), null));
        }
        return Store.list(created, false);
    }

    private JsonElement connections(Req r) throws IOException {
        List<String> s = r.segs;
        if (s.size() == 1 && r.method.equals("GET")) {
            List<JsonObject> docs = new ArrayList<>();
            for (JsonObject c : store.all("connection")) if (isParty(r, c)) docs.add(c);
            return listOrPipeline(r, "connection", docs);
        }
        JsonObject c = connection(r, s.size() > 1 ? s.get(1) : "");
        String rest = String.join("/", s.subList(2, s.size()));
        if (s.size() == 2 && r.method.equals("GET")) return store.render(c, Store.expandSet(multi(r, "expand", "include")), new HashSet<>(multi(r, "paths")));
        if (s.size() == 2 && r.method.equals("POST")) {
            // accept: the target (by account or email) makes it active
            if (!isTarget(r, c)) throw new Fault(403, "kAccessDenied", "This invitation is for another account.");
            JsonObject upd = new JsonObject();
            upd.addProperty("state", 1);
            upd.add("target", c.getAsJsonObject("target").deepCopy());
            upd.getAsJsonObject("target").add("account", store.ref("account", r.account()));
            store.apply("connection", c, upd, files);
            return store.render(c, Collections.<String>emptySet(), null);
        }
        if (s.size() == 2 && r.method.equals("DELETE")) {
            // reject (by token) or remove (by id)
            store.data.get("connection").remove(str(c, "_id"));
            return result(new JsonPrimitive(true));
        }
        if (r.method.equals("GET") && (rest.equals("creator/image/content") || rest.equals("target/account/image/content"))) {
            String acc = rest.startsWith("creator") ? str(c, "creator") : str(c.getAsJsonObject("target"), "account");
            String tok = files.byPath.get("/accounts/" + acc + "/image/content");
            if (tok == null) throw new Fault(404, "kNotFound", "no picture");
            sendBytes(r.ex, files.blobs.get(tok));
            return SENT;
        }
        throw new Fault(404, "kNotFound", "no such route " + r.path);
    }

    /** The account's notifications: list; clear one by id, or those of an object (of one type if reason is ?{"type":..}). */
    private JsonElement notifications(Req r) {
        List<String> s = r.segs;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : store.all("notification")) if (r.account().equals(str(n, "_account"))) mine.add(n);
        if (s.size() == 1 && r.method.equals("GET")) return listOrPipeline(r, "notification", mine);
        if (!r.method.equals("DELETE") || s.size() == 1 || s.size() > 3) throw new Fault(404, "kNotFound", "no such route " + r.path);
        String reason = r.q("reason");
        JsonObject filter = reason == null || reason.isEmpty() ? new JsonObject() : Store.parse(reason.replaceFirst("^\\?", "")).getAsJsonObject();
        int cleared = 0;
        for (JsonObject n : mine) {
            boolean hit = s.size() == 2 ? s.get(1).equals(str(n, "_id"))
                    : ("/" + s.get(1) + "/" + s.get(2)).equals(str(n.getAsJsonObject("context"), "path"))
                    && (!filter.has("type") || filter.get("type").getAsString().equals(str(n, "type")));
            if (hit && store.data.get("notification").remove(str(n, "_id")) != null) cleared++;
        }
        if (s.size() == 2 && cleared == 0) throw new Fault(404, "kNotFound", "notification " + s.get(1) + " not found");
        return result(new JsonPrimitive(cleared));
    }

    // ---- generic objects ---------------------------------------------------------------------

    /** Objects that belong to one account: the session sees only its own. */
    private static final Set<String> OWNED = new HashSet<>(Arrays.asList(
            "c_task_response", "c_step_response", "c_event", "c_health_data", "c_public_user"));

    private boolean visible(Req r, JsonObject o) {
        String type = o.get("object").getAsString();
        if (type.equals("account")) return r.session.accountId.equals(str(o, "_id"));
        if (OWNED.contains(type)) return r.session.accountId.equals(str(o, "c_account"));
        return true;
    }

    private List<String> multi(Req r, String... keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys) {
            for (String v : r.query.getOrDefault(k, Collections.<String>emptyList())) {
                v = v.trim();
                if (v.startsWith("[")) for (JsonElement e : Store.parse(v).getAsJsonArray()) out.add(e.getAsString());
                else for (String p : v.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
            }
        }
        return out;
    }

    private JsonElement objects(Req r) {
        r.account();
        List<String> s = r.segs;
        String type = store.pluralToName.get(s.get(0));
        String m = r.method;
        if (s.size() == 1 && m.equals("GET")) {
            List<JsonObject> docs = new ArrayList<>();
            for (JsonObject o : store.all(type)) if (visible(r, o)) docs.add(o);
            return listOrPipeline(r, type, docs);
        }
        if (s.size() == 1 && m.equals("POST")) {
            JsonObject body = r.obj();
            if (OWNED.contains(type)) body.addProperty("c_account", r.session.accountId);
            return store.render(store.insert(type, body, files), Collections.<String>emptySet(), null);
        }
        JsonObject o = store.get(type, s.get(1));
        if (o == null || !visible(r, o)) throw new Fault(404, "kNotFound", type + " " + s.get(1) + " not found");
        if (s.size() == 2) {
            switch (m) {
                case "GET":
                    return store.render(o, Store.expandSet(multi(r, "expand", "include")), new HashSet<>(multi(r, "paths")));
                case "PUT":
                case "PATCH": {
                    JsonObject body = r.obj();
                    body.remove("c_account");
                    store.apply(type, o, body, files);
                    return store.render(o, Collections.<String>emptySet(), null);
                }
                case "DELETE":
                    store.data.get(type).remove(s.get(1));
                    return result(new JsonPrimitive(true));
                default:
                    break;
            }
        }
        if (s.size() == 3 && m.equals("POST") && store.pluralToName.containsKey(s.get(2))) {
            // a list object under its parent: POST /accounts/{id}/c_events stores a c_event that references the account
            String child = store.pluralToName.get(s.get(2)), prop = null;
            for (Store.Prop p : store.schemas.get(child).props.values()) if (p.isRef() && type.equals(p.ref) && !p.array) prop = p.name;
            if (prop == null) throw new Fault(404, "kNotFound", "no such route " + r.path);
            JsonObject body = r.obj();
            if (OWNED.contains(child)) body.addProperty("c_account", r.session.accountId);
            body.addProperty(prop, s.get(1));
            return store.render(store.insert(child, body, files), Collections.<String>emptySet(), null);
        }
        if (s.size() == 3 && m.equals("GET")) {
            // a child list: /c_studies/{id}/c_task_responses lists the task responses of that study
            String child = store.pluralToName.get(s.get(2));
            if (child != null) {
                String prop = null;
                for (Store.Prop p : store.schemas.get(child).props.values()) if (p.isRef() && type.equals(p.ref) && !p.array) prop = p.name;
                if (prop != null) {
                    List<JsonObject> docs = new ArrayList<>();
                    for (JsonObject c : store.all(child)) if (s.get(1).equals(str(c, prop)) && visible(r, c)) docs.add(c);
                    return listOrPipeline(r, child, docs);
                }
            }
            Store.Prop p = store.schemas.get(type).props.get(s.get(2));
            if (p != null && p.reverse != null) {
                List<JsonObject> docs = new ArrayList<>();
                for (JsonObject c : store.reverse(p, s.get(1))) if (visible(r, c)) docs.add(c);
                return listOrPipeline(r, p.ref, docs);
            }
            if (o.has(s.get(2))) return result(store.render(o, Collections.<String>emptySet(), null).get(s.get(2)));
        }
        if (s.size() == 3 && m.equals("PUT") && store.schemas.get(type).props.containsKey(s.get(2))) {
            // a property of the object: PUT /c_events/{id}/c_title with {"c_title": ...} stores it as a PUT of the object does
            JsonObject body = new JsonObject();
            body.add(s.get(2), r.obj().get(s.get(2)));
            store.apply(type, o, body, files);
            return result(store.render(o, Collections.<String>emptySet(), null).get(s.get(2)));
        }
        throw new Fault(404, "kNotFound", "no such route " + r.path);
    }

    /** A list answer: pipeline, or where (ANDed if repeated) + sort + skip/limit + paths + expand. */
    private JsonObject listOrPipeline(Req r, String type, List<JsonObject> docs) {
        if (r.q("pipeline") != null) {
            JsonArray out = new JsonArray();
            for (JsonObject o : Store.pipeline(docs, Store.parse(r.q("pipeline")).getAsJsonArray())) {
                out.add(o.has("object") ? store.render(o, Collections.<String>emptySet(), null) : o);
            }
            return Store.list(out, false);
        }
        List<JsonObject> cur = new ArrayList<>();
        outer:
        for (JsonObject d : docs) {
            for (String w : r.query.getOrDefault("where", Collections.<String>emptyList())) {
                if (!Store.matches(d, Store.parse(w).getAsJsonObject())) continue outer;
            }
            cur.add(d);
        }
        if (r.q("sort") != null) Store.sort(cur, sortSpec(r.q("sort")));
        if (r.q("startingAfter") != null) {
            int i = indexOf(cur, r.q("startingAfter"));
            if (i >= 0) cur = cur.subList(i + 1, cur.size());
        }
        if (r.q("endingBefore") != null) {
            int i = indexOf(cur, r.q("endingBefore"));
            if (i >= 0) cur = cur.subList(0, i);
        }
        int skip = r.q("skip") == null ? 0 : Integer.parseInt(r.q("skip"));
        int limit = r.q("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("limit"));
        cur = cur.subList(Math.min(skip, cur.size()), cur.size());
        boolean more = cur.size() > limit;
        if (more) cur = cur.subList(0, limit);
        Set<String> expand = Store.expandSet(multi(r, "expand", "include"));
        Set<String> paths = new HashSet<>(multi(r, "paths"));
        JsonArray out = new JsonArray();
        for (JsonObject d : cur) out.add(store.render(d, expand, paths));
        return Store.list(out, more);
    }

    /** A sort given as JSON ({"c_order":1}) or as field names ("c_order,-created"). */
    private static JsonObject sortSpec(String v) {
        if (v.trim().startsWith("{")) return Store.parse(v).getAsJsonObject();
        JsonObject o = new JsonObject();
        for (String f : v.split(",")) {
            f = f.trim();
            if (f.isEmpty()) continue;
            if (f.startsWith("-")) o.addProperty(f.substring(1), -1); else o.addProperty(f, 1);
        }
        return o;
    }

    private static int indexOf(List<JsonObject> docs, String id) {
        for (int i = 0; i < docs.size(); i++) if (id.equals(str(docs.get(i), "_id"))) return i;
        return -1;
    }
}
