/*
 * Stand-in for the Govi REST server (stubs/, test use only; see README). The real server can't be
 * had here: this one serves the app's endpoints over HTTPS on port 443 from in-memory state seeded
 * from a JSON data file and changed by the requests. One handler serves every host name the app
 * calls (app.example, p-app.shipyard.example, forms.example); the test JVM maps them to this
 * machine with -Djdk.net.hosts.file=stubs/hosts.
 *
 * Alone: java -cp target/test-classes br.gov.tordetra.govi.stub.GoviStubServer [data file]
 */
package br.gov.tordetra.govi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoviStubServer {
    public static final String DATA_FILE = "stubs/govi-stub-data.json";
    public static final String KEY_STORE = "stubs/govi-stub.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    /** One part of the API: answers the calls it knows and returns false for the others. */
    public interface Area {
        boolean handle(Call call) throws IOException;
    }

    /** A login: the user record and the tokens issued to it. */
    public static class Session {
        public final Map<String, Object> user;
        public String accessToken;
        public final String refreshToken;
        public boolean accessExpired;
        public String pushId;

        Session(Map<String, Object> user) {
            this.user = user;
            this.accessToken = UUID.randomUUID().toString();
            this.refreshToken = UUID.randomUUID().toString();
        }
    }

    private static GoviStubServer running;

    private final Map<String, Object> data;
    private final List<Area> areas = new ArrayList<>();
    private final Map<String, Session> byAccessToken = new HashMap<>();
    private final Map<String, Session> byRefreshToken = new HashMap<>();
    private HttpsServer server;

    @SuppressWarnings("unchecked")
    public GoviStubServer(String dataFile) throws IOException {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        areas.add(new SecurityArea(this));
        areas.add(new GroupArea(this));
        areas.add(new IncidentArea(this));
        areas.add(new JanelaMudancaArea(this));
        areas.add(new TicketArea(this));
        areas.add(new NotificationArea(this));
    }

    /** Starts the stand-in once per JVM, with the data file and key of stubs/. */
    public static synchronized GoviStubServer startOnce() throws Exception {
        if (running == null) {
            GoviStubServer stub = new GoviStubServer(DATA_FILE);
            stub.start(KEY_STORE);
            running = stub;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        GoviStubServer stub = new GoviStubServer(args.length > 0 ? args[0] : DATA_FILE);
        stub.start(KEY_STORE);
        System.out.println("Govi stand-in listening on https://" + stub.server.getAddress());
    }

    public void start(String keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(bindAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** The address the app's host names resolve to (the hosts file), else the loopback. */
    private static InetAddress bindAddress() throws UnknownHostException {
        try {
            return InetAddress.getByName("app.example");
        } catch (UnknownHostException e) {
            return InetAddress.getByName("127.0.0.1");
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(this, exchange);
            synchronized (this) {
                for (Area area : areas) {
                    if (area.handle(call)) {
                        return;
                    }
                }
                call.respond(404, message("Not found: " + call.path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    // ---- state

    public Map<String, Object> data() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> records(String key) {
        Object list = data.get(key);
        if (list == null) {
            list = new ArrayList<>();
            data.put(key, list);
        }
        return (List<Map<String, Object>>) list;
    }

    /**
     * Turns the given relative dates of the records into fixed times, once when an area starts, so
     * that "changed after" keeps its meaning between requests.
     */
    public void fixDates(String key, String... fields) {
        for (Map<String, Object> record : records(key)) {
            for (String field : fields) {
                record.put(field, date(record.get(field)));
            }
        }
    }

    /** A JSON array of objects of a record, or an empty list. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> asRecords(Object list) {
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    /** The first record of the list whose field equals the value, or null. */
    public Map<String, Object> find(String key, String field, Object value) {
        for (Map<String, Object> record : records(key)) {
            if (value != null && String.valueOf(value).equals(String.valueOf(record.get(field)))) {
                return record;
            }
        }
        return null;
    }

    public synchronized Session login(Map<String, Object> user) {
        Session session = new Session(user);
        byAccessToken.put(session.accessToken, session);
        byRefreshToken.put(session.refreshToken, session);
        return session;
    }

    /** A new access token for a known refresh token, or null. */
    public synchronized Session refresh(String refreshToken) {
        Session session = refreshToken == null ? null : byRefreshToken.get(refreshToken);
        if (session != null) {
            byAccessToken.remove(session.accessToken);
            session.accessToken = UUID.randomUUID().toString();
            session.accessExpired = false;
            byAccessToken.put(session.accessToken, session);
        }
        return session;
    }

    public synchronized void revoke(Session session) {
        byAccessToken.remove(session.accessToken);
        byRefreshToken.remove(session.refreshToken);
    }

    /** The valid session of an access token, or null. */
    public synchronized Session session(String accessToken) {
        Session session = accessToken == null ? null : byAccessToken.get(accessToken);
        return session == null || session.accessExpired ? null : session;
    }

    /** Lets every access token issued so far run out; refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        for (Session session : byAccessToken.values()) {
            session.accessExpired = true;
        }
    }

    /** Ends every session, refresh tokens included. */
    public synchronized void revokeAll() {
        byAccessToken.clear();
        byRefreshToken.clear();
    }

    // ---- values

    public static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static long num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(String.valueOf(value));
    }

    /**
     * A date of the data file as epoch milliseconds: a number as it is, or a time relative to now
     * such as "-3d", "+30d", "-2h" or "-15m", so that the seeded records stay current.
     */
    public static long date(Object value) {
        if (value instanceof Number || value == null) {
            return num(value);
        }
        String text = String.valueOf(value);
        long amount = Long.parseLong(text.substring(0, text.length() - 1).replace("+", ""));
        long unit;
        switch (text.charAt(text.length() - 1)) {
            case 'd': unit = 24L * 60 * 60 * 1000; break;
            case 'h': unit = 60L * 60 * 1000; break;
            case 'm': unit = 60L * 1000; break;
            default: throw new IllegalArgumentException("date: " + text);
        }
        return System.currentTimeMillis() + amount * unit;
    }

    public static Map<String, Object> message(String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("message", text);
        return map;
    }

    /** One request: its parts, and the ways to answer it. */
    public static class Call {
        public final GoviStubServer stub;
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;
        private final HttpExchange exchange;

        Call(GoviStubServer stub, HttpExchange exchange) throws IOException {
            this.stub = stub;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(bytes);
            this.body = bytes.toString(StandardCharsets.UTF_8);
        }

        public static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        public boolean is(String method, String path) {
            return this.method.equals(method) && this.path.equals(path);
        }

        /** The decoded rest of the path after the prefix, when the method and prefix match; else null. */
        public String after(String method, String prefix) {
            if (!this.method.equals(method) || !path.startsWith(prefix) || path.length() == prefix.length()) {
                return null;
            }
            return decode(path.substring(prefix.length()));
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> json() {
            return body.isEmpty() ? new HashMap<>() : (Map<String, Object>) Json.parse(body);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The token of an "Authorization: JWT <token>" header, or null. */
        public String jwt() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("JWT ") ? auth.substring(4) : null;
        }

        /** The session of the request's access token; answers 401 and returns null when there is none. */
        public Session session() throws IOException {
            Session session = stub.session(jwt());
            if (session == null) {
                unauthorized();
            }
            return session;
        }

        public void unauthorized() throws IOException {
            exchange.getResponseHeaders().set("WWW-Authenticate", "JWT realm=\"govi\"");
            respond(401, message("Token inválido ou expirado."));
        }

        public void respond(int status, Object json) throws IOException {
            byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void respond(int status) throws IOException {
            exchange.sendResponseHeaders(status, -1);
        }
    }
}
