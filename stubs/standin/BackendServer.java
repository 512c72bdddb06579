// Stand-in for the app's backend (sign-in service + REST API + log upload), not the real service.
// One loopback HTTPS server, all state in memory. Endpoints: the REST API, sign-in, log upload and
// the link SDK's open.
// HTTPS because the link SDK takes only an https API URL; the certificate is self-signed and made
// the JVM's trust store by start().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class BackendServer {

    private static final long TOKEN_SECONDS = 3600;
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx");
    private static final String STORE_PASSWORD = "standin";
    private static File keyStore;
    private static SSLContext tls;

    private final HttpServer http;
    private final String base;
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case e-mail
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, String[]> factory = new HashMap<>(); // sn -> {master, puk, pin}
    private final Map<String, Device> devices = new LinkedHashMap<>(); // by _id
    private final Map<String, Guest> guests = new LinkedHashMap<>(); // by _id
    private final Map<String, Firmware> firmware = new LinkedHashMap<>(); // by model|hw
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Map<String, Object>> activity = new ArrayList<>();
    private final Map<String, Map<String, Object>> links = new HashMap<>(); // invitation code -> the link's data
    private byte[] lastLog;

    private static final class Account {
        String id, email, givenName, surname, hash, subscription = "free";
        byte[] salt;
        boolean verified;
        final Set<String> pushTokens = new LinkedHashSet<>(), gateways = new LinkedHashSet<>();
    }

    private static final class Session {
        Account account;
        String access, refresh;
        long expires;
    }

    private static final class Device {
        String id, sn, puk, pin, pendingPuk, pendingPin, image = "", status = "draft";
        Account owner;
        final TreeMap<Integer, String> relays = new TreeMap<>();
        final Map<Integer, String> remoteConnect = new HashMap<>();
        final Map<Integer, Object> remoteStatus = new HashMap<>();
    }

    private static final class Guest {
        String id, name, email;
        Account owner;
        final List<Key> keys = new ArrayList<>();
    }

    private static final class Key {
        String id, code, type, time;
        Device device;
        int relay;
        boolean loaded, revoked;
        Map<String, Object> restriction;
    }

    private static final class Firmware {
        String version, iv;
        int fwid;
        List<Map<String, byte[]>> packages = new ArrayList<>();
    }

    private static final class Req {
        String method, path;
        String[] p;
        HttpExchange ex;
        byte[] raw;
        Map<String, Object> body = new LinkedHashMap<>();

        String str(String k) {
            Object v = body.get(k);
            return v == null ? null : v.toString();
        }

        int num(String k) {
            Object v = body.get(k);
            if (v instanceof Number) return ((Number) v).intValue();
            try {
                return v == null ? -1 : Integer.parseInt(v.toString());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        Fail(int status, Map<String, Object> body) {
            this.status = status;
            this.body = body;
        }
    }

    private BackendServer() throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http = https;
        base = "https://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
    }

    /** TLS with a self-signed certificate for 127.0.0.1, made once per JVM by the JDK's keytool. */
    static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        keyStore = new File(Files.createTempDirectory("standin").toFile(), "standin.p12");
        keyStore.deleteOnExit();
        keyStore.getParentFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD).redirectErrorStream(true).start();
        try (FileInputStream in = keytool.waitFor() == 0 ? new FileInputStream(keyStore) : null) {
            if (in == null) throw new IOException("keytool: " + new String(keytool.getInputStream().readAllBytes()));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(ks, STORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(ks);
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ---- public API for the start command and tests

    /** Starts a server on a free loopback port; HTTPS clients in this JVM then trust its certificate only. */
    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.http.start();
        trust();
        return s;
    }

    /** HTTPS clients in this JVM trust the stand-ins' certificate only. */
    static void trust() {
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Factory secrets of a manufactured device; sn = MAC without colons, codes 32 hex. */
    public synchronized void registerFactoryDevice(String sn, String masterHex, String pukHex, String pinHex) {
        for (String c : new String[]{masterHex, pukHex, pinHex}) {
            if (!isHex32(c)) throw new IllegalArgumentException("code must be 32 hex: " + c);
        }
        factory.put(sn.toUpperCase(), new String[]{masterHex.toUpperCase(), pukHex.toUpperCase(), pinHex.toUpperCase()});
    }

    /** Catalogue entry for a model and hardware revision; the download has one zip of the given files a package. */
    @SafeVarargs
    public final synchronized void addFirmware(String model, String hw, int fwid, String version, String ivHex,
                                               Map<String, byte[]>... packages) {
        Firmware f = new Firmware();
        f.fwid = fwid;
        f.version = version;
        f.iv = ivHex;
        for (Map<String, byte[]> files : packages) f.packages.add(new LinkedHashMap<>(files));
        firmware.put(model + "|" + hw, f);
    }

    /** The e-mail confirmation link. */
    public synchronized void verifyAccount(String email) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + email);
        a.verified = true;
    }

    /** The plan bought on the subscription page ("active" is the premium plan). */
    public synchronized void setSubscription(String email, String subscription) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + email);
        a.subscription = subscription;
    }

    /** Expires every access token issued so far; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        for (Session s : byAccess.values()) s.expires = 0;
    }

    /** Ends every session, as when refresh tokens run out: access and refresh tokens stop working. */
    public synchronized void endSessions() {
        byAccess.clear();
        byRefresh.clear();
    }

    /** The /me account plus pushTokens and gateways, or null. */
    public synchronized Map<String, Object> account(String email) {
        Account a = accounts.get(email.toLowerCase());
        if (a == null) return null;
        Map<String, Object> m = accountView(a);
        m.put("pushTokens", new ArrayList<>(a.pushTokens));
        m.put("gateways", new ArrayList<>(a.gateways));
        return m;
    }

    /** The DeviceObject of a registered device, or null. */
    public synchronized Map<String, Object> device(String sn) {
        Device d = deviceBySn(sn.toUpperCase());
        return d == null ? null : deviceView(d);
    }

    /** What a gateway phone last reported for a relay: signature (of its remote open) and status (door sensor), or null. */
    public synchronized Map<String, Object> gateway(String sn, int relay) {
        Device d = deviceBySn(sn.toUpperCase());
        return d == null ? null : Json.obj("signature", d.remoteConnect.get(relay), "status", d.remoteStatus.get(relay));
    }

    /** GuestObjects holding a key (revoked ones too) on the device. */
    public synchronized List<Map<String, Object>> guests(String sn) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Guest g : guests.values()) {
            for (Key k : g.keys) {
                if (k.device.sn.equalsIgnoreCase(sn)) {
                    out.add(guestView(g, true));
                    break;
                }
            }
        }
        return out;
    }

    /** Activity log entries: guestID, keyID, sn, relay, logEvent, time. */
    public synchronized List<Map<String, Object>> activity() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : activity) out.add(new LinkedHashMap<>(e));
        return out;
    }

    public synchronized byte[] lastLog() {
        return lastLog == null ? null : lastLog.clone();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = read(ex);
            synchronized (this) {
                r = route(q);
            }
        } catch (Fail f) {
            r = json(f.status, f.body);
        } catch (RuntimeException e) {
            r = json(400, error(400, "bad_request", "Bad request: " + e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.ex = ex;
        q.method = ex.getRequestMethod();
        // The client produces "//device/getpuk/.." and "welcome/": collapse and trim slashes.
        // (URI.getPath would read "//device" as an authority, so the raw text is used.)
        q.path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/")
                .replaceAll("^/|/$", "");
        q.p = q.path.isEmpty() ? new String[0] : q.path.split("/");
        q.raw = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(q.raw, StandardCharsets.UTF_8).trim();
        if (type.contains("x-www-form-urlencoded")) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                q.body.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        } else if (!type.contains("multipart") && !text.isEmpty()) {
            Object o;
            try {
                o = Json.parse(text);
            } catch (RuntimeException e) {
                throw new Fail(400, error(400, "invalid_json", "Body is not valid JSON"));
            }
            if (!(o instanceof Map)) throw new Fail(400, error(400, "invalid_json", "Body must be a JSON object"));
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
            q.body = m;
        }
        return q;
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply ok(Object... kv) {
        return json(200, Json.obj(kv));
    }

    /** Error body in the shape both the sign-in library and the REST client parse. */
    private static Map<String, Object> error(int status, Object code, String message) {
        return Json.obj("status", status, "message", message, "code", code, "developerMessage", message);
    }

    private static Fail fail(int status, Object code, String message) {
        return new Fail(status, error(status, code, message));
    }

    /** Guest key failures: status "fail" + a code key/refresh understands. */
    private static Fail keyFail(int status, String code, String message) {
        return new Fail(status, Json.obj("status", "fail", "code", code, "message", message));
    }

    private static boolean at(Req q, String pattern) {
        String[] mp = pattern.split(" ", 2);
        String[] seg = mp[1].split("/");
        if (!mp[0].equals(q.method) || seg.length != q.p.length) return false;
        for (int i = 0; i < seg.length; i++) {
            if (!seg[i].equals("*") && !seg[i].equals(q.p[i])) return false;
        }
        return true;
    }

    private Reply route(Req q) {
        // without an access token
        if (at(q, "POST oauth/token")) return token(q);
        if (at(q, "POST register")) return register(q);
        if (at(q, "POST forgot")) return forgot(q);
        if (at(q, "POST key")) return redeem(q);
        if (at(q, "POST key/refresh")) return refreshKey(q);
        if (at(q, "POST activity")) return activity(q);
        if (at(q, "POST upload/index.php")) return uploadLog(q);
        if (at(q, "POST v1/install") || at(q, "POST v1/open")) return linkOpen(q);
        if (at(q, "GET images/*")) {
            byte[] img = images.get(q.p[1]);
            if (img == null) throw fail(404, "not_found", "No such image");
            return new Reply(200, img, "image/jpeg");
        }
        Account a = auth(q);
        if (at(q, "GET me")) return ok("account", accountView(a));
        if (at(q, "POST logout")) {
            Session s = byAccess.remove(bearer(q));
            byRefresh.remove(s.refresh);
            return ok("status", "success");
        }
        if (at(q, "POST changePassword")) return changePassword(a, q);
        if (at(q, "GET profile")) {
            Map<String, Object> data = accountView(a);
            data.put("gateways", new ArrayList<>(a.gateways));
            return ok("status", "success", "data", data);
        }
        if (at(q, "POST profile")) return updateProfile(a, q);
        if (at(q, "GET welcome")) {
            return ok("status", "success", "data", Json.obj("title", "Welcome, " + a.givenName,
                    "subtitle", a.givenName + "'s keychain"));
        }
        if (at(q, "GET devices")) {
            List<Object> list = new ArrayList<>();
            for (Device d : devices.values()) {
                if (d.owner == a) list.add(deviceView(d));
            }
            return ok("status", "success", "data", list);
        }
        if (at(q, "POST device")) return addDevice(a, q);
        if (at(q, "PUT device/*")) return newCodes(a, q);
        if (at(q, "POST device/status/*")) {
            Device d = own(a, q.p[2]);
            if (d.pendingPuk != null) {
                d.puk = d.pendingPuk;
                d.pin = d.pendingPin;
                d.pendingPuk = d.pendingPin = null;
            }
            d.status = "active";
            return ok("status", "success", "data", deviceView(d));
        }
        if (at(q, "POST device/getpuk/*")) {
            Device d = own(a, q.p[2]);
            String random = random(q);
            String master = factory.get(d.sn)[0];
            return ok("status", "success", "data", Json.obj(
                    "encodedPUK2", Crypto.encode(random, master, master),
                    "encodedPUK1", Crypto.encode(random, master, d.puk),
                    "encodedPIN", Crypto.encode(random, master, d.pin)));
        }
        if (at(q, "DELETE device/*/*")) return deleteRelay(a, q);
        if (at(q, "POST device/edit/*/*")) {
            Device d = own(a, q.p[2]);
            int relay = relay(d, q.p[3]);
            String name = q.str("name");
            if (name == null) throw fail(400, "missing_fields", "name is required");
            d.relays.put(relay, name);
            return ok("status", "success", "data", deviceView(d));
        }
        if (at(q, "POST device/image/*/*")) return uploadImage(a, q);
        if (at(q, "POST device/firmware/check/*")) return checkFirmware(a, q);
        if (at(q, "POST device/firmware/download/*")) return downloadFirmware(a, q);
        if (at(q, "POST guests/invite/*/*")) return invite(a, q);
        if (at(q, "GET guests")) return listGuests(a, null, 0);
        if (at(q, "GET guests/*/*")) {
            Device d = own(a, q.p[1]);
            return listGuests(a, d, relay(d, q.p[2]));
        }
        if (at(q, "GET guest/*")) return ok("status", "success", "data", guestView(ownGuest(a, q.p[1]), false));
        if (at(q, "POST key/renew/*/*")) {
            Key k = ownKey(a, q.p[2], q.p[3]);
            k.code = newCode();
            k.loaded = false;
            k.revoked = false;
            links.put(k.code, Json.obj("guestID", q.p[2], "keyID", k.id, "code", k.code));
            return ok("status", "success", "data", Json.obj("guestID", q.p[2], "keyID", k.id, "invitationCode", k.code));
        }
        if (at(q, "DELETE key/*/*")) {
            ownKey(a, q.p[1], q.p[2]).revoked = true;
            return ok("status", "success");
        }
        if (at(q, "POST push") || at(q, "POST push/deactivate")
                || at(q, "POST gateway/activate") || at(q, "POST gateway/deactivate")) {
            String token = q.str("deviceId");
            if (token == null || token.isEmpty()) throw fail(400, "missing_fields", "deviceId is required");
            Set<String> set = q.p[0].equals("push") ? a.pushTokens : a.gateways;
            if (q.p.length == 2 && q.p[1].equals("deactivate")) set.remove(token);
            else set.add(token);
            return ok("status", "success");
        }
        if (at(q, "POST gateway/remote_connect/*/*")) {
            Device d = own(a, q.p[2]);
            String sig = q.ex.getRequestHeaders().getFirst("X-NOLD-SIGNATURE");
            d.remoteConnect.put(relay(d, q.p[3]), sig == null ? "" : sig);
            return ok("status", "success");
        }
        if (at(q, "GET gateway/remote_connect/*/*")) {
            Device d = own(a, q.p[2]);
            return ok("status", d.remoteConnect.containsKey(relay(d, q.p[3])) ? "success" : "fail");
        }
        if (at(q, "POST gateway/remote_status/*/*")) {
            Device d = own(a, q.p[2]);
            if (!(q.body.get("status") instanceof Number)) throw fail(400, "missing_fields", "status is required");
            d.remoteStatus.put(relay(d, q.p[3]), q.num("status"));
            return ok("status", "success");
        }
        if (at(q, "GET gateway/remote_status/*/*")) {
            Device d = own(a, q.p[2]);
            Object st = d.remoteStatus.get(relay(d, q.p[3]));
            if (st == null) return ok("status", "fail", "message", "No status reported yet");
            return ok("status", "success", "data", Json.obj("status", st));
        }
        throw fail(404, "not_found", "No such endpoint: " + q.method + " " + q.path);
    }

    // ---- sign-in

    private static String bearer(Req q) {
        String h = q.ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private Account auth(Req q) {
        Session s = byAccess.get(bearer(q));
        if (s == null || s.expires <= System.currentTimeMillis()) {
            Map<String, Object> body = error(401, "accessToken_expired", "accessToken is expired");
            body.put("error", "invalid_token");
            throw new Fail(401, body);
        }
        return s.account;
    }

    private Map<String, Object> issue(Session s) {
        byAccess.remove(s.access);
        s.access = Crypto.token();
        s.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        byAccess.put(s.access, s);
        return Json.obj("access_token", s.access, "refresh_token", s.refresh, "token_type", "Bearer",
                "expires_in", TOKEN_SECONDS);
    }

    private static Fail grantFail(int code, String message) {
        Map<String, Object> body = error(400, code, message);
        body.put("error", "invalid_grant");
        return new Fail(400, body);
    }

    private Reply token(Req q) {
        String grant = String.valueOf(q.str("grant_type"));
        if (grant.equals("password")) {
            String user = q.str("username"), password = q.str("password");
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                throw fail(400, 2000, "username and password are required.");
            }
            Account a = accounts.get(user.toLowerCase());
            if (a == null || !Crypto.hashPassword(password, a.salt).equals(a.hash)) {
                throw grantFail(7100, "Invalid username or password.");
            }
            Session s = new Session();
            s.account = a;
            s.refresh = Crypto.token();
            byRefresh.put(s.refresh, s);
            return json(200, issue(s));
        }
        if (grant.equals("refresh_token")) {
            Session s = byRefresh.get(String.valueOf(q.str("refresh_token")));
            if (s == null) throw grantFail(10017, "Token is invalid.");
            return json(200, issue(s));
        }
        throw fail(400, "unsupported_grant_type", "grant_type must be password or refresh_token.");
    }

    private Map<String, Object> accountView(Account a) {
        return Json.obj("href", base + "accounts/" + a.id, "email", a.email, "givenName", a.givenName,
                "surname", a.surname, "fullName", (a.givenName + " " + a.surname).trim(), "status", "ENABLED",
                "customData", Json.obj("verified", a.verified, "subscription", a.subscription,
                        "accountId", base + "accounts/" + a.id)); // the app keeps the part after the last "/"
    }

    private Reply register(Req q) {
        for (String f : new String[]{"givenName", "surname", "email", "password"}) {
            String v = q.str(f);
            if (v == null || v.isEmpty()) throw fail(400, 2000, f + " is required.");
        }
        String email = q.str("email");
        if (accounts.containsKey(email.toLowerCase())) {
            throw fail(409, 2001, "Account with that email already exists. Please choose another email.");
        }
        Account a = new Account();
        a.id = newId();
        a.email = email;
        a.givenName = q.str("givenName");
        a.surname = q.str("surname");
        setPassword(a, q.str("password"));
        accounts.put(email.toLowerCase(), a);
        return json(201, Json.obj("account", accountView(a)));
    }

    private static void setPassword(Account a, String password) {
        a.salt = Crypto.random(16);
        a.hash = Crypto.hashPassword(password, a.salt);
    }

    private Reply forgot(Req q) {
        String email = q.str("email");
        if (email == null || email.isEmpty()) throw fail(400, "missing_fields", "email is required");
        if (!accounts.containsKey(email.toLowerCase())) throw fail(404, "account_not_found", "No account with that e-mail");
        return ok("status", "success", "message", "Password reset e-mail sent");
    }

    private Reply changePassword(Account a, Req q) {
        String old = q.str("old_password"), pw = q.str("password"), confirm = q.str("password_confirmation");
        if (old == null || !Crypto.hashPassword(old, a.salt).equals(a.hash)) {
            throw fail(400, "invalid_password", "The current password is wrong");
        }
        if (pw == null || pw.isEmpty()) throw fail(400, "missing_fields", "password is required");
        if (!pw.equals(confirm)) throw fail(400, "password_mismatch", "The passwords do not match");
        setPassword(a, pw);
        return ok("status", "success");
    }

    private Reply updateProfile(Account a, Req q) {
        String email = q.str("email");
        if (email != null) {
            String pw = String.valueOf(q.str("password"));
            if (!Crypto.hashPassword(pw, a.salt).equals(a.hash)) throw fail(400, "invalid_password", "Wrong password");
            Account other = accounts.get(email.toLowerCase());
            if (other != null && other != a) throw fail(409, "email_taken", "That e-mail is used by another account");
            accounts.remove(a.email.toLowerCase());
            a.email = email;
            accounts.put(email.toLowerCase(), a);
        }
        if (q.str("givenName") != null) a.givenName = q.str("givenName");
        if (q.str("surname") != null) a.surname = q.str("surname");
        return ok("status", "success", "data", accountView(a));
    }

    // ---- devices

    private Device deviceBySn(String sn) {
        for (Device d : devices.values()) {
            if (d.sn.equals(sn)) return d;
        }
        return null;
    }

    private Device own(Account a, String id) {
        Device d = devices.get(id);
        if (d == null || d.owner != a) throw fail(404, "device_not_found", "Device not found");
        return d;
    }

    private static int relay(Device d, String s) {
        int r;
        try {
            r = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            r = -1;
        }
        if (!d.relays.containsKey(r)) throw fail(404, "relay_not_found", "Relay not found");
        return r;
    }

    private Map<String, Object> deviceView(Device d) {
        List<Object> relays = new ArrayList<>();
        for (Map.Entry<Integer, String> e : d.relays.entrySet()) {
            relays.add(Json.obj("name", e.getValue(), "relay", e.getKey()));
        }
        return Json.obj("_id", d.id, "user", base + "accounts/" + d.owner.id, "sn", d.sn, "puk", d.puk,
                "pin", d.pin, "image", d.image, "status", d.status, "relays", relays);
    }

    private Reply addDevice(Account a, Req q) {
        String sn = String.valueOf(q.str("sn")).toUpperCase();
        int relay = q.num("relay");
        if (!sn.matches("[0-9A-F]{12}") || relay < 1 || relay > 2) {
            throw fail(400, "missing_fields", "sn (12 hex) and relay (1 or 2) are required");
        }
        String name = q.str("name") == null ? "" : q.str("name");
        Device d = deviceBySn(sn);
        if (d != null && d.owner != a) {
            Map<String, Object> body = error(403, "device_not_yours", "This device belongs to another account");
            body.put("email", d.owner.email);
            throw new Fail(403, body);
        }
        int status = 200;
        if (d == null) {
            String[] f = factory.get(sn);
            if (f == null) {
                f = new String[]{randomHex(), randomHex(), randomHex()};
                factory.put(sn, f);
            }
            d = new Device();
            d.id = newId();
            d.sn = sn;
            d.owner = a;
            d.puk = f[1];
            d.pin = f[2];
            devices.put(d.id, d);
            status = 201;
        }
        d.relays.put(relay, name);
        return json(status, Json.obj("status", "success", "data", deviceView(d)));
    }

    private static String random(Req q) {
        String random = q.str("random");
        if (!isHex32(random)) throw fail(400, "invalid_random", "random must be 32 hex characters");
        return random;
    }

    private Reply newCodes(Account a, Req q) {
        Device d = own(a, q.p[1]);
        String random = random(q);
        String master = factory.get(d.sn)[0];
        d.pendingPuk = randomHex();
        d.pendingPin = randomHex();
        return ok("status", "success", "data", Json.obj(
                "encodedPUK2", Crypto.encode(random, master, master),
                "encodedPUK1", Crypto.encode(random, master, d.pendingPuk),
                "encodedPIN", Crypto.encode(random, master, d.pendingPin),
                "puk", d.pendingPuk, "pin", d.pendingPin));
    }

    private Reply deleteRelay(Account a, Req q) {
        Device d = own(a, q.p[1]);
        int relay = relay(d, q.p[2]);
        d.relays.remove(relay);
        for (Guest g : guests.values()) {
            for (Key k : g.keys) {
                if (k.device == d && k.relay == relay) k.revoked = true;
            }
        }
        if (d.relays.isEmpty()) devices.remove(d.id);
        return ok("status", "success");
    }

    private Reply uploadImage(Account a, Req q) {
        Device d = own(a, q.p[2]);
        int relay = relay(d, q.p[3]);
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(String.valueOf(q.str("image")));
        } catch (IllegalArgumentException e) {
            throw fail(400, "invalid_image", "image must be base64");
        }
        if (img.length == 0) throw fail(400, "missing_fields", "image is required");
        String name = d.id + "-" + relay + "-" + images.size() + ".jpg";
        images.put(name, img);
        d.image = base + "images/" + name;
        return ok("status", "success", "data", d.image);
    }

    // ---- firmware

    private Reply checkFirmware(Account a, Req q) {
        own(a, q.p[3]);
        Firmware f = firmware.get(q.str("model") + "|" + q.str("hw"));
        if (f == null || compareVersions(f.version, q.str("fw")) <= 0) {
            return ok("status", "success", "data", Json.obj("fwid", 0));
        }
        return ok("status", "success", "data", Json.obj("fwid", f.fwid, "version", f.version, "importance", 1,
                "changelog", "Version " + f.version));
    }

    private static int[] version(String v) {
        if (v == null) return new int[0];
        String[] parts = v.split("-")[0].split("\\.");
        int[] n = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D", "");
            n[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return n;
    }

    private static int compareVersions(String x, String y) {
        int[] a = version(x), b = version(y);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int c = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private Reply downloadFirmware(Account a, Req q) {
        own(a, q.p[3]);
        int fwid = q.num("fwid");
        for (Firmware f : firmware.values()) {
            if (f.fwid != fwid) continue;
            Map<String, Object> files = new LinkedHashMap<>();
            for (int k = 0; k < f.packages.size(); k++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (Map.Entry<String, byte[]> e : f.packages.get(k).entrySet()) {
                        zip.putNextEntry(new ZipEntry(e.getKey()));
                        zip.write(e.getValue());
                        zip.closeEntry();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                files.put("firmware-" + fwid + (k == 0 ? "" : "-" + (k + 1)) + ".zip",
                        Base64.getEncoder().encodeToString(bytes.toByteArray()));
            }
            return ok("status", "success", "files", files, "iv", f.iv);
        }
        throw fail(404, "firmware_not_found", "Firmware not found");
    }

    // ---- guests and keys

    private Reply invite(Account a, Req q) {
        Device d = own(a, q.p[2]);
        int relay = relay(d, q.p[3]);
        if (!(q.body.get("guests") instanceof List)) throw fail(400, "missing_fields", "guests is required");
        @SuppressWarnings("unchecked") Map<String, Object> restriction = q.body.get("restriction") instanceof Map
                ? (Map<String, Object>) q.body.get("restriction") : new LinkedHashMap<>();
        Object mode = restriction.get("mode");
        String type = "online".equals(mode) || "range".equals(mode) || "recurring".equals(mode)
                ? (String) mode : "unlimited";
        List<Object> results = new ArrayList<>();
        for (Object o : (List<?>) q.body.get("guests")) {
            Map<?, ?> in = o instanceof Map ? (Map<?, ?>) o : Json.obj();
            String email = in.get("email") == null ? "" : in.get("email").toString();
            String name = in.get("name") == null ? "" : in.get("name").toString();
            if (!email.contains("@")) {
                results.add(Json.obj("status", "error", "email", email, "code", "invalid_email",
                        "message", "Invalid e-mail address"));
                continue;
            }
            Guest g = null;
            for (Guest x : guests.values()) {
                if (x.owner == a && x.email.equalsIgnoreCase(email)) g = x;
            }
            if (g == null) {
                g = new Guest();
                g.id = newId();
                g.owner = a;
                g.email = email;
                guests.put(g.id, g);
            }
            if (!name.isEmpty() || g.name == null) g.name = name;
            Key k = null;
            for (Key x : g.keys) {
                if (x.device == d && x.relay == relay) k = x;
            }
            if (k == null) {
                k = new Key();
                k.id = newId();
                k.device = d;
                k.relay = relay;
                g.keys.add(k);
            }
            k.code = newCode();
            k.type = type;
            k.restriction = new LinkedHashMap<>(restriction);
            k.time = OffsetDateTime.now(ZoneOffset.UTC).format(TS);
            k.loaded = false;
            k.revoked = false;
            // The e-mailed link is base + "i/" + invitationCode; the link SDK's open turns it into guestID, keyID, code.
            links.put(k.code, Json.obj("guestID", g.id, "keyID", k.id, "code", k.code));
            results.add(Json.obj("status", "success", "email", email, "code", "invitation_sent",
                    "invitationCode", k.code, "message", "Invitation sent", "guestID", g.id, "keyID", k.id,
                    "link", base + "i/" + k.code));
        }
        return ok("status", "success", "data", results);
    }

    private Reply listGuests(Account a, Device d, int relay) {
        List<Object> list = new ArrayList<>();
        for (Guest g : guests.values()) {
            if (g.owner != a) continue;
            for (Key k : g.keys) {
                if (!k.revoked && (d == null || k.device == d && k.relay == relay)) {
                    list.add(guestView(g, false));
                    break;
                }
            }
        }
        return ok("status", "success", "data", list);
    }

    private Guest ownGuest(Account a, String id) {
        Guest g = guests.get(id);
        if (g == null || g.owner != a) throw fail(404, "guest_not_found", "Guest not found");
        return g;
    }

    private Key ownKey(Account a, String guestId, String keyId) {
        for (Key k : ownGuest(a, guestId).keys) {
            if (k.id.equals(keyId)) return k;
        }
        throw fail(404, "key_not_found", "Key not found");
    }

    private Map<String, Object> guestView(Guest g, boolean withRevoked) {
        List<Object> keys = new ArrayList<>();
        for (Key k : g.keys) {
            if (k.revoked && !withRevoked) continue;
            keys.add(Json.obj("_id", k.id, "device_id", k.device.id, "relay", k.relay, "type", k.type,
                    "code", k.code, "time", k.time, "loaded", k.loaded, "revoked", k.revoked,
                    "expiration", expiration(k), "restriction", restrictionView(k.restriction)));
        }
        return Json.obj("_id", g.id, "name", g.name, "email", g.email, "avatar", "", "phone", "", "keys", keys);
    }

    /** Timestamps as the app reads them back: yyyy-MM-dd'T'HH:mm:ss.SSSZ, sent offset kept. */
    private static String ts(String s) {
        try {
            return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).format(TS);
        } catch (RuntimeException e) {
            return s;
        }
    }

    private static Map<String, Object> restrictionView(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>(r);
        for (String f : new String[]{"start", "end"}) {
            if (r.get(f) instanceof String) out.put(f, ts((String) r.get(f)));
        }
        if (r.get("days") instanceof List) {
            List<Object> days = new ArrayList<>();
            for (Object o : (List<?>) r.get("days")) {
                Map<?, ?> in = o instanceof Map ? (Map<?, ?>) o : Json.obj();
                Object day = in.get("day");
                // day 1..7 = Monday..Sunday; 2024-01-01 is a Monday, noon UTC keeps the weekday.
                if (day instanceof Number) {
                    day = LocalDate.of(2024, 1, ((Number) day).intValue()).atTime(12, 0)
                            .atOffset(ZoneOffset.UTC).format(TS);
                }
                days.add(Json.obj("day", day, "start", ts(String.valueOf(in.get("start"))),
                        "end", ts(String.valueOf(in.get("end")))));
            }
            out.put("days", days);
        }
        return out;
    }

    private static String expiration(Key k) {
        Object end = k.restriction.get("end");
        return (k.type.equals("range") || k.type.equals("recurring")) && end instanceof String ? ts((String) end) : "";
    }

    private static boolean expired(Key k) {
        String end = expiration(k);
        try {
            return !end.isEmpty() && OffsetDateTime.parse(end, TS).isBefore(OffsetDateTime.now());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The guest's key checked against guestID, keyID and code, as POST key / key/refresh / activity send them. */
    private Key guestKey(Req q) {
        Guest g = guests.get(String.valueOf(q.str("guestID")));
        if (g == null) throw keyFail(404, "guest_not_found", "Guest not found");
        for (Key k : g.keys) {
            if (!k.id.equals(q.str("keyID"))) continue;
            if (k.revoked) throw keyFail(403, "access_revoked", "Access revoked");
            if (!k.code.equals(q.str("code"))) throw keyFail(400, "not_valid_key", "Invalid invitation code");
            if (expired(k)) throw keyFail(403, "not_valid_key", "Key expired");
            return k;
        }
        throw keyFail(404, "key_not_found", "Key not found");
    }

    private Map<String, Object> keyView(Key k) {
        Device d = k.device;
        return Json.obj("keyID", k.id, "name", d.relays.getOrDefault(k.relay, ""), "sn", d.sn, "image", d.image,
                "pin", d.pin, "type", k.type, "relay", k.relay, "restriction", restrictionView(k.restriction),
                "visual", Json.obj("enabled", false));
    }

    private Reply redeem(Req q) {
        Key k = guestKey(q);
        // An invitation is redeemed once; re-sending the key makes a new code.
        if (k.loaded) throw keyFail(409, "key_already_loaded", "This key is already loaded");
        k.loaded = true;
        Guest g = guests.get(q.str("guestID"));
        Account owner = k.device.owner;
        return ok("status", "success", "data", Json.obj(
                "guest", Json.obj("guestID", g.id, "name", g.name, "email", g.email),
                "key", keyView(k),
                "sender", Json.obj("email", owner.email, "name", (owner.givenName + " " + owner.surname).trim())));
    }

    private Reply refreshKey(Req q) {
        Key k = guestKey(q);
        return ok("status", "success", "data", Json.obj(
                "guest", Json.obj("guestID", q.str("guestID"), "revoked", false, "expiration", expiration(k)),
                "key", keyView(k)));
    }

    private Reply activity(Req q) {
        Key k = guestKey(q);
        activity.add(Json.obj("guestID", q.str("guestID"), "keyID", k.id, "sn", k.device.sn, "relay", k.relay,
                "logEvent", q.str("logEvent"), "time", OffsetDateTime.now(ZoneOffset.UTC).format(TS)));
        return ok("status", "success");
    }

    // ---- link SDK (Branch): install / open

    /**
     * The app was opened with the intent URI the SDK sends (android_app_link_url or external_intent_uri);
     * for an invitation link base + "i/" + code, data (a JSON string) holds the guestID, keyID, code the link
     * was made with (a link keeps its data when the key is re-sent).
     */
    private Reply linkOpen(Req q) {
        String link = String.valueOf(q.str(q.body.containsKey("android_app_link_url") ? "android_app_link_url" : "external_intent_uri"));
        Map<String, Object> data = Json.obj("+clicked_branch_link", false, "+is_first_session", q.p[1].equals("install"));
        Map<String, Object> made = link.startsWith(base + "i/") ? links.get(link.substring(base.length() + 2)) : null;
        if (made != null) {
            data.putAll(Json.obj("+clicked_branch_link", true, "~referring_link", link));
            data.putAll(made);
        }
        return ok("session_id", newId(), "identity_id", q.body.getOrDefault("identity_id", newId()),
                "device_fingerprint_id", q.body.getOrDefault("device_fingerprint_id", newId()), "link", base,
                "data", Json.write(data));
    }

    // ---- log upload

    private Reply uploadLog(Req q) {
        String type = String.valueOf(q.ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(q.raw, delim, 0);
            while (pos >= 0) {
                int headEnd = indexOf(q.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int next = indexOf(q.raw, delim, pos + delim.length);
                if (headEnd < 0 || next < 0) break;
                String head = new String(q.raw, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
                if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) {
                    lastLog = Arrays.copyOfRange(q.raw, headEnd + 4, next - 2); // minus CRLF before the delimiter
                    return ok("status", "ok");
                }
                pos = next;
            }
        }
        throw fail(400, "missing_file", "multipart part \"file\" is required");
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- ids and codes

    private static String newId() {
        return Crypto.hex(Crypto.random(12)).toLowerCase();
    }

    private static String newCode() {
        return Crypto.hex(Crypto.random(4));
    }

    private static String randomHex() {
        return Crypto.hex(Crypto.random(16));
    }

    private static boolean isHex32(String s) {
        return s != null && s.matches("[0-9a-fA-F]{32}");
    }
}
