// Stand-in for Google Drive, which cannot be reached here: a small HTTP server on this machine
// (loopback, a free port) answering the Drive v2 calls the app's sync makes, written from those
// calls: files list (q filters, maxResults), insert of a folder, resumable upload of a new or
// replaced file, get (metadata with a downloadUrl back to this server) and download (alt=media).
// Files live in the folder given to the constructor: <id>.json holds the metadata, <id>.media the
// content. Every call needs an "Authorization: Bearer ..." header. Only tests start it; the app
// reaches it through the Drive root URL setting (Preferences.getGDriveRootUrl).
package standin.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)'\\s+in\\s+parents");
    private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*'(.*)'");
    private static final Pattern CONTAINS = Pattern.compile("(\\w+)\\s+contains\\s+'(.*)'");
    private static final Pattern FLAG = Pattern.compile("(\\w+)\\s*=\\s*(true|false)");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    private final File dir;
    private final Gson gson = new Gson();
    /** Open resumable uploads by upload_id: the metadata sent first and the bytes received so far. */
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new HashMap<>();
    private HttpServer server;
    private String rootUrl;

    public DriveStandInServer(File dir) {
        this.dir = dir;
    }

    /** Starts serving and returns the root URL to give the app, e.g. http://127.0.0.1:40123/. */
    public String start() throws IOException {
        dir.mkdirs();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String host = loopback.getHostAddress();
        rootUrl = "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + server.getAddress().getPort() + "/";
        return rootUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token is accepted, whereas Drive checks that the token is valid
            // and grants the needed scope.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                error(ex, 401, "Login Required");
                return;
            }
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/upload/drive/v2/files")) {
                upload(ex, method, path.substring("/upload/drive/v2/files".length()), query);
            } else if (path.equals("/drive/v2/files") && method.equals("GET")) {
                list(ex, query);
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                JsonObject meta = gson.fromJson(new String(body(ex), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject file = create(meta);
                store(file, null);
                json(ex, 200, file);
            } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")) {
                String id = path.substring("/drive/v2/files/".length());
                // Ids here are decimal counters, so a request for Drive's root alias or an opaque
                // Drive id is answered with 404.
                JsonObject file = load(id);
                if (file == null) {
                    error(ex, 404, "File not found: " + id);
                } else if ("media".equals(query.get("alt"))) {
                    send(ex, 200, file.get("mimeType").getAsString(), Files.readAllBytes(media(id).toPath()));
                } else {
                    json(ex, 200, file);
                }
            } else {
                // Every other call, such as update without upload, patch, delete, trash or copy,
                // gets 404 here, though Drive serves them.
                error(ex, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    /** GET drive/v2/files: the files matching every clause of q, at most maxResults of them. */
    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        List<String> clauses = new ArrayList<>();
        if (query.containsKey("q")) {
            for (String clause : query.get("q").split("(?i)\\s+and\\s+")) {
                clauses.add(clause.trim());
            }
        }
        // Results are never paged: no nextPageToken is sent, so matches past maxResults cannot be
        // reached, whereas Drive hands out a token for the next page.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
        JsonArray items = new JsonArray();
        JsonObject file;
        for (int n = 1; (file = load("" + n)) != null && items.size() < max; n++) {
            boolean all = true;
            for (String clause : clauses) {
                all &= matches(file, clause);
            }
            if (all) {
                items.add(file);
            }
        }
        JsonObject list = new JsonObject();
        list.add("items", items);
        json(ex, 200, list);
    }

    private boolean matches(JsonObject file, String clause) {
        Matcher m;
        if ((m = IN_PARENTS.matcher(clause)).matches()) {
            for (JsonElement parent : file.getAsJsonArray("parents")) {
                if (parent.getAsJsonObject().get("id").getAsString().equals(m.group(1))) {
                    return true;
                }
            }
            return false;
        } else if ((m = EQUALS.matcher(clause)).matches()) {
            return m.group(2).equals(field(file, m.group(1)));
        } else if ((m = CONTAINS.matcher(clause)).matches()) {
            String value = field(file, m.group(1));
            return value != null && value.contains(m.group(2));
        } else if ((m = FLAG.matcher(clause)).matches() && m.group(1).equals("trashed")) {
            return file.getAsJsonObject("labels").get("trashed").getAsBoolean() == Boolean.parseBoolean(m.group(2));
        }
        // Only and-joined clauses of these forms are known; or, not, != and other fields, which
        // Drive accepts, are refused here with 400.
        throw new IllegalArgumentException("Invalid query: " + clause);
    }

    private static String field(JsonObject file, String name) {
        if (!name.equals("title") && !name.equals("mimeType")) {
            throw new IllegalArgumentException("Invalid query field: " + name);
        }
        return file.has(name) ? file.get(name).getAsString() : null;
    }

    /**
     * Resumable upload. POST upload/drive/v2/files (new file) or PUT upload/drive/v2/files/{id}
     * (replace) carries the metadata and is answered with a Location holding an upload_id; the
     * client then PUTs the bytes there, in one or more Content-Range chunks.
     */
    private void upload(HttpExchange ex, String method, String rest, Map<String, String> query) throws IOException {
        // Simple and multipart uploads, which Drive also takes, are refused.
        if (!"resumable".equals(query.get("uploadType"))) {
            error(ex, 400, "Only uploadType=resumable is served");
            return;
        }
        String uploadId = query.get("upload_id");
        if (uploadId == null) {
            String id = rest.startsWith("/") ? rest.substring(1) : null;
            if ((id == null) != method.equals("POST") || (id != null && load(id) == null)) {
                error(ex, 404, "File not found: " + rest);
                return;
            }
            JsonObject meta = gson.fromJson(new String(body(ex), StandardCharsets.UTF_8), JsonObject.class);
            if (meta == null) {
                meta = new JsonObject();
            }
            if (id != null) {
                meta.addProperty("id", id);
            }
            uploadId = "u" + (uploads.size() + 1);
            uploads.put(uploadId, meta);
            received.put(uploadId, new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location", rootUrl + "upload/drive/v2/files" + rest
                    + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null, new byte[0]);
            return;
        }
        JsonObject meta = uploads.get(uploadId);
        if (meta == null || !method.equals("PUT")) {
            error(ex, 404, "No such upload: " + uploadId);
            return;
        }
        ByteArrayOutputStream bytes = received.get(uploadId);
        bytes.write(body(ex));
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches() && Long.parseLong(m.group(2)) + 1 < Long.parseLong(m.group(3))) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
            send(ex, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        received.remove(uploadId);
        JsonObject file;
        if (meta.has("id")) {
            file = load(meta.get("id").getAsString());
            for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
                file.add(e.getKey(), e.getValue());
            }
        } else {
            file = create(meta);
        }
        store(file, bytes.toByteArray());
        json(ex, 200, file);
    }

    /** A new file from the metadata sent: a fresh id, the root as parent if none was named. */
    private JsonObject create(JsonObject meta) {
        int n = 1;
        while (load("" + n) != null) {
            n++;
        }
        JsonObject file = meta.deepCopy();
        file.addProperty("id", "" + n);
        if (!file.has("parents")) {
            JsonArray parents = new JsonArray();
            JsonObject root = new JsonObject();
            root.addProperty("id", "root");
            parents.add(root);
            file.add("parents", parents);
        }
        // Drive also fills in dates, sizes, owners and checksums; here the metadata is only what
        // was sent plus id, parents, labels and, once content is stored, downloadUrl.
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        file.add("labels", labels);
        return file;
    }

    private void store(JsonObject file, byte[] content) throws IOException {
        String id = file.get("id").getAsString();
        if (content != null) {
            Files.write(media(id).toPath(), content);
            file.addProperty("downloadUrl", rootUrl + "drive/v2/files/" + id + "?alt=media");
        }
        Files.write(new File(dir, id + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject load(String id) {
        File meta = new File(dir, id + ".json");
        if (!id.matches("\\d+") || !meta.exists()) {
            return null;
        }
        try {
            return gson.fromJson(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private File media(String id) {
        return new File(dir, id + ".media");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The request body, unzipped when the client sent it gzip-encoded. */
    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Drive's error body also carries an errors array of reason entries; only code and message are
     * sent here.
     */
    private void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        json(ex, status, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
