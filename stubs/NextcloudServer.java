/*
 * Stand-in for a Nextcloud server, for the app's Nextcloud backup (backup/NextcloudStore.kt).
 * Serves the calls the app makes: Login Flow v2 (POST /index.php/login/v2, the browser page at
 * /index.php/login/v2/flow/<token>, POST /index.php/login/v2/poll), the OCS user call
 * (GET /ocs/v2.php/cloud/user?format=json) and WebDAV PROPFIND (Depth 0/1), PUT, GET, DELETE and
 * MKCOL under /remote.php/dav/files/<user>/, on files it really stores in DIR/<user>/.
 * Whoever signs in on the browser page gets a new app password; every other call needs Basic auth
 * with a login name and an app password this server issued.
 *
 * Run: java stubs/NextcloudServer.java PORT [DIR]   (listens on 127.0.0.1 only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class NextcloudServer {
    static final SecureRandom RANDOM = new SecureRandom();
    static final String DAV = "/remote.php/dav/files/";
    static final String FLOW = "/index.php/login/v2/flow/";

    static Path root;
    static String base;
    /** Login flows: poll token → login token, and login token → granted login name (or ""). */
    static final Map<String, String> pollToLogin = new ConcurrentHashMap<>();
    static final Map<String, String> granted = new ConcurrentHashMap<>();
    /** Issued app passwords → login name. */
    static final Map<String, String> appPasswords = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        root = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("nextcloud");
        Files.createDirectories(root);
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("NextcloudServer listening on " + base + ", files in " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/index.php/login/v2") && method.equals("POST")) {
            String poll = token(), login = token();
            pollToLogin.put(poll, login);
            granted.put(login, "");
            json(ex, 200, "{\"poll\":{\"token\":\"" + poll + "\",\"endpoint\":\"" + base
                    + "/index.php/login/v2/poll\"},\"login\":\"" + base + FLOW + login + "\"}");
        } else if (path.startsWith(FLOW)) {
            loginPage(ex, method, path.substring(FLOW.length()));
        } else if (path.equals("/index.php/login/v2/poll") && method.equals("POST")) {
            String poll = form(ex).getOrDefault("token", "");
            String login = pollToLogin.get(poll);
            String user = login == null ? null : granted.get(login);
            if (user == null || user.isEmpty()) {
                send(ex, 404, "application/json", "[]".getBytes(StandardCharsets.UTF_8));
                return;
            }
            pollToLogin.remove(poll);
            granted.remove(login);
            String password = token();
            appPasswords.put(password, user);
            json(ex, 200, "{\"server\":\"" + base + "\",\"loginName\":\"" + user
                    + "\",\"appPassword\":\"" + password + "\"}");
        } else if (path.equals("/ocs/v2.php/cloud/user") && method.equals("GET")) {
            String user = auth(ex);
            if (user == null || !"true".equals(ex.getRequestHeaders().getFirst("OCS-APIRequest"))) {
                json(ex, 401, "{\"ocs\":{\"meta\":{\"status\":\"failure\",\"statuscode\":997,"
                        + "\"message\":\"Current user is not logged in\"},\"data\":[]}}");
                return;
            }
            json(ex, 200, "{\"ocs\":{\"meta\":{\"status\":\"ok\",\"statuscode\":200,\"message\":\"OK\"},"
                    + "\"data\":{\"id\":\"" + user + "\",\"display-name\":\"" + user + "\"}}}");
        } else if (path.startsWith(DAV)) {
            dav(ex, method, path);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The browser page of a login flow: GET shows the sign-in form, POST grants access. */
    static void loginPage(HttpExchange ex, String method, String login) throws IOException {
        if (!granted.containsKey(login)) {
            send(ex, 404, "text/plain", "Unknown or used login".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST")) {
            // Any name made of these characters is granted at once, with no password, and gets a
            // fresh folder; Nextcloud instead asks the person to sign in to an account that
            // already exists.
            String user = form(ex).getOrDefault("user", "").trim();
            if (!user.matches("[A-Za-z0-9._@-]+")) {
                send(ex, 400, "text/plain", "Enter a user name".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Files.createDirectories(root.resolve(user));
            granted.put(login, user);
            send(ex, 200, "text/html", "<p>Access granted. Return to the app.</p>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html", ("<form method=\"post\"><p>Grant Paisa access as "
                    + "<input name=\"user\" value=\"admin\"> <button>Grant access</button></p></form>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    static void dav(HttpExchange ex, String method, String rawPath) throws IOException {
        String user = auth(ex);
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Nextcloud\"");
            send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.substring(DAV.length()).split("/")) {
            if (s.isEmpty()) continue;
            String name = URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
            segments.add(name);
        }
        if (segments.isEmpty() || !segments.get(0).equals(user)) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        Path file = root;
        for (String s : segments) file = file.resolve(s);
        switch (method) {
            case "PROPFIND" -> {
                // The request body is read and ignored: every entry carries the same href,
                // last-modified, resource type and length, whereas Nextcloud answers with the
                // properties the request names, such as the etag.
                ex.getRequestBody().readAllBytes();
                if (!Files.exists(file)) {
                    send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                String depth = ex.getRequestHeaders().getFirst("Depth");
                StringBuilder xml = new StringBuilder(
                        "<?xml version=\"1.0\"?>\n<d:multistatus xmlns:d=\"DAV:\">");
                String href = DAV + String.join("/", segments.stream().map(NextcloudServer::encode).toList());
                entry(xml, file, href);
                if (Files.isDirectory(file) && "1".equals(depth)) {
                    try (Stream<Path> children = Files.list(file)) {
                        for (Path c : children.sorted().toList())
                            entry(xml, c, href + "/" + encode(c.getFileName().toString()));
                    }
                }
                xml.append("</d:multistatus>");
                send(ex, 207, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            case "MKCOL" -> {
                if (Files.exists(file)) send(ex, 405, "text/plain", new byte[0]);
                else if (!Files.isDirectory(file.getParent())) send(ex, 409, "text/plain", new byte[0]);
                else {
                    Files.createDirectory(file);
                    send(ex, 201, "text/plain", new byte[0]);
                }
            }
            case "PUT" -> {
                if (!Files.isDirectory(file.getParent()) || Files.isDirectory(file)) {
                    send(ex, 409, "text/plain", new byte[0]);
                    return;
                }
                boolean existed = Files.exists(file);
                try (InputStream in = ex.getRequestBody()) {
                    Path tmp = Files.createTempFile(file.getParent(), ".upload", null);
                    Files.copy(in, tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // The response has no ETag header, which Nextcloud sends on an upload.
                send(ex, existed ? 204 : 201, "text/plain", new byte[0]);
            }
            case "GET" -> {
                // Every file is served as application/octet-stream, whereas Nextcloud sends the
                // type it detects for the file.
                if (!Files.isRegularFile(file)) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
            }
            case "DELETE" -> {
                if (!Files.exists(file) || segments.size() == 1) {
                    send(ex, Files.exists(file) ? 403 : 404, "text/plain", new byte[0]);
                    return;
                }
                try (Stream<Path> all = Files.walk(file)) {
                    for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
                send(ex, 204, "text/plain", new byte[0]);
            }
            default -> send(ex, 405, "text/plain", new byte[0]);
        }
    }

    /** One PROPFIND response: href, size (files), RFC 1123 last-modified, collection type. */
    static void entry(StringBuilder xml, Path p, String href) throws IOException {
        boolean dir = Files.isDirectory(p);
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Files.getLastModifiedTime(p).toInstant().atZone(ZoneOffset.UTC));
        xml.append("<d:response><d:href>").append(href).append(dir ? "/" : "")
                .append("</d:href><d:propstat><d:prop>")
                .append("<d:getlastmodified>").append(modified).append("</d:getlastmodified>")
                .append(dir ? "<d:resourcetype><d:collection/></d:resourcetype>"
                        : "<d:resourcetype/><d:getcontentlength>" + Files.size(p) + "</d:getcontentlength>")
                .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    /** The login name of a request's Basic credentials, or null unless they match an app password. */
    static String auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String user = decoded.substring(0, colon);
        // Only app passwords issued by this run pass, and they live in memory only, so a restart
        // signs every client out; Nextcloud keeps app passwords across restarts.
        return user.equals(appPasswords.get(decoded.substring(colon + 1))) ? user : null;
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
