/*
 * Stand-in for the Google Drive v3 files API, for the app's Drive backup (backup/GoogleDriveStore.kt).
 * Serves the calls the app makes, on files it really stores in DIR (bytes in <id>, name and
 * createdTime in <id>.meta): GET /drive/v3/files (list, with spaces, q "[not ]name contains '…'",
 * orderBy createdTime desc, pageSize and pageToken), POST /upload/drive/v3/files?uploadType=multipart,
 * GET /drive/v3/files/<id>?alt=media and DELETE /drive/v3/files/<id>. Every call needs a Bearer token.
 *
 * HTTPS on 127.0.0.1 with a self-signed certificate for www.googleapis.com, made once with keytool in
 * DIR/standin.p12 and shared with stubs/ModelServer.java's models.dev (so it also names models.dev).
 * It writes DIR/trust.p12 (password "changeit") and adds its line to DIR/hosts, so the app's JVM reaches it without
 * changing the app's URLs when run with port 443 and:
 *   -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Run: java stubs/GoogleDriveServer.java PORT [DIR]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoogleDriveServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String FILES = "/drive/v3/files";
    static final SecureRandom RANDOM = new SecureRandom();
    static Path dir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("drive");
        Files.createDirectories(dir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        Path hosts = dir.resolve("hosts");
        String lines = Files.exists(hosts) ? Files.readString(hosts) : "";
        if (!lines.contains("127.0.0.1 www.googleapis.com\n")) Files.writeString(hosts, lines + "127.0.0.1 www.googleapis.com\n");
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
        System.out.println("GoogleDriveServer listening on https://127.0.0.1:" + port + ", files in " + dir
                + "; trust store " + dir.resolve("trust.p12") + ", hosts file " + dir.resolve("hosts"));
    }

    /**
     * A key pair for www.googleapis.com and models.dev made by keytool, and a trust store holding its
     * certificate: the JVM reads its trust store once, so the two stand-ins share one certificate.
     */
    static SSLContext sslContext() throws Exception {
        Path keys = dir.resolve("standin.p12");
        if (!Files.exists(keys)) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=Paisa stand-ins",
                    "-ext", "SAN=dns:www.googleapis.com,dns:models.dev", "-storetype", "PKCS12", "-keystore", keys.toString(),
                    "-storepass", "changeit", "-keypass", "changeit")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", ks.getCertificate("standin"));
        try (FileOutputStream out = new FileOutputStream(dir.resolve("trust.p12").toFile())) {
            trust.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank Bearer token is accepted here, unlike Google Drive, which rejects tokens
        // it cannot verify with 401.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            json(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Request is missing required authentication credential.\"}}");
            return;
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/upload" + FILES) && method.equals("POST")) {
            upload(ex);
        } else if (path.equals(FILES) && method.equals("GET")) {
            list(ex, query);
        } else if (path.startsWith(FILES + "/")) {
            String id = path.substring(FILES.length() + 1);
            Path file = dir.resolve(id);
            if (!id.matches("[0-9a-f]+") || !Files.exists(file)) {
                json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + ".\"}}");
            } else if (method.equals("DELETE")) {
                Files.delete(file);
                Files.delete(dir.resolve(id + ".meta"));
                send(ex, 204, "text/plain", new byte[0]);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
            } else if (method.equals("GET")) {
                json(ex, 200, resource(id));
            } else {
                // Other methods on a file, PATCH included, get 405 in this stub; Google Drive
                // updates files with PATCH.
                send(ex, 405, "text/plain", new byte[0]);
            }
        } else {
            json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
        }
    }

    /** multipart/related: a JSON metadata part with "name", then the file's bytes. */
    static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        // Only uploadType=multipart is accepted here; Google Drive also takes media and resumable
        // uploads.
        if (!"multipart".equals(query(ex.getRequestURI().getRawQuery()).get("uploadType")) || !b.find()) {
            json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Expected a multipart upload\"}}");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            byte[] part = Arrays.copyOfRange(body, start + 2, next - 2); // drop the CRLFs around it
            int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            parts.add(Arrays.copyOfRange(part, headersEnd + 4, part.length));
            at = next;
        }
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(parts.isEmpty() ? "" : new String(parts.get(0), StandardCharsets.UTF_8));
        // Of the metadata only the name is kept here, and other fields such as parents are
        // ignored, unlike Google Drive.
        if (parts.size() != 2 || !name.find()) {
            json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Bad multipart body\"}}");
            return;
        }
        byte[] idBytes = new byte[12];
        RANDOM.nextBytes(idBytes);
        String id = HexFormat.of().formatHex(idBytes);
        Files.write(dir.resolve(id), parts.get(1));
        Files.writeString(dir.resolve(id + ".meta"), Instant.now().truncatedTo(ChronoUnit.MILLIS) + "\n" + name.group(1));
        json(ex, 200, resource(id));
    }

    static void list(HttpExchange ex, Map<String, String> query) throws IOException {
        // Only the first name contains clause of q is honoured, and the rest is ignored, as is
        // spaces; Google Drive applies the whole query and the chosen space.
        Matcher contains = Pattern.compile("(not )?name contains '([^']*)'").matcher(query.getOrDefault("q", ""));
        boolean found = contains.find();
        String needle = found ? contains.group(2) : "";
        boolean negated = found && contains.group(1) != null;
        List<String[]> files = new ArrayList<>(); // id, createdTime, name
        try (Stream<Path> all = Files.list(dir)) {
            for (Path p : all.filter(p -> p.toString().endsWith(".meta")).toList()) {
                String[] meta = Files.readString(p).split("\n", 2);
                String id = p.getFileName().toString().replace(".meta", "");
                if (meta[1].contains(needle) != negated) files.add(new String[] {id, meta[0], meta[1]});
            }
        }
        Comparator<String[]> byCreated = Comparator.comparing(f -> f[1]);
        files.sort("createdTime desc".equals(query.get("orderBy")) ? byCreated.reversed() : byCreated);
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // The page token is a plain index into the sorted list here; Google Drive's tokens are
        // opaque.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(files.size(), from + size);
        StringBuilder out = new StringBuilder("{");
        if (to < files.size()) out.append("\"nextPageToken\":\"").append(to).append("\",");
        out.append("\"files\":[");
        for (int i = from; i < to; i++) out.append(i > from ? "," : "").append(resource(files.get(i)[0]));
        json(ex, 200, out.append("]}").toString());
    }

    static String resource(String id) throws IOException {
        String[] meta = Files.readString(dir.resolve(id + ".meta")).split("\n", 2);
        // Every file resource carries size and createdTime here, whatever fields asks for; Google
        // Drive returns only the requested fields, or a default set without these two.
        return "{\"id\":\"" + id + "\",\"name\":\"" + meta[1] + "\",\"size\":\"" + Files.size(dir.resolve(id))
                + "\",\"createdTime\":\"" + meta[0] + "\"}";
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
