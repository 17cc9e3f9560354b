package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive (REST API v3), on 127.0.0.1; the app's Drive client points at it
 * through the "drive_root_url" setting. It keeps real files on disk, in the "drive" space (folders
 * and files, with their parents) and in "appDataFolder", and answers the calls the app makes:
 * files.list (spaces, fields), files.create (metadata alone, or with a resumable upload),
 * files.update (resumable upload; the client sends PATCH as POST with X-HTTP-Method-Override) and
 * files.get (metadata, or the content with alt=media). Without fields a file shows only its
 * kind, id, name and mimeType, as Drive does.
 */
public final class DriveServer {
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("kind", "id", "name", "mimeType");
    private final HttpServer server;
    private final File storage;
    private final Map<String, JsonObject> files = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** A resumable upload under way: the metadata to keep, the file it replaces (if any), the bytes so far. */
    private static final class Upload {
        String fileId;
        String fields;
        JsonObject metadata;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    public DriveServer(int port) throws IOException {
        storage = Files.createTempDirectory("standin-drive").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/drive/v3/files", this::files);
        server.createContext("/upload/drive/v3/files", this::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The content of the file called name in the folder called folder, or null (also until its upload is stored). */
    public byte[] read(String folder, String name) throws IOException {
        for (JsonObject file : files.values()) {
            JsonObject parent = files.get(file.getAsJsonArray("parents").get(0).getAsString());
            if (name.equals(file.get("name").getAsString()) && parent != null && folder.equals(parent.get("name").getAsString())) {
                File content = new File(storage, file.get("id").getAsString());
                return content.exists() ? Files.readAllBytes(content.toPath()) : null;
            }
        }
        return null;
    }

    private void files(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String id = idOf(exchange, "/drive/v3/files");
        String method = method(exchange);
        if (id == null && method.equals("GET")) {
            List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split(","));
            JsonArray list = new JsonArray();
            for (JsonObject file : files.values()) {
                if (spaces.contains(file.getAsJsonArray("spaces").get(0).getAsString())) {
                    list.add(select(file, query.get("fields")));
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("kind", "drive#fileList");
            reply.add("files", list);
            reply(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } else if (id == null && method.equals("POST")) {
            reply(exchange, 200, select(create(body(exchange)), query.get("fields")).toString().getBytes(StandardCharsets.UTF_8));
        } else if (!files.containsKey(id)) {
            notFound(exchange, id);
        } else if ("media".equals(query.get("alt"))) {
            File content = new File(storage, id);
            reply(exchange, 200, content.exists() ? Files.readAllBytes(content.toPath()) : new byte[0]);
        } else {
            reply(exchange, 200, select(files.get(id), query.get("fields")).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The first request (POST, or PATCH for an update) carries the metadata and gets the upload's
     * address; the PUTs to it carry the content, each with its Content-Range, until all is there.
     */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String uploadId = query.get("upload_id");
        if (uploadId == null) {
            Upload upload = new Upload();
            upload.fileId = idOf(exchange, "/upload/drive/v3/files");
            if (upload.fileId != null && !files.containsKey(upload.fileId)) {
                notFound(exchange, upload.fileId);
                return;
            }
            upload.fields = query.get("fields");
            upload.metadata = body(exchange);
            uploadId = "upload" + ids.incrementAndGet();
            uploads.put(uploadId, upload);
            exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            reply(exchange, 200, new byte[0]);
            return;
        }
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            notFound(exchange, uploadId);
            return;
        }
        upload.content.write(readAll(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || upload.content.size() < Long.parseLong(total)) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        uploads.remove(uploadId);
        JsonObject file = upload.fileId == null ? create(upload.metadata) : files.get(upload.fileId);
        for (String key : upload.metadata.keySet()) {
            file.add(key, upload.metadata.get(key));
        }
        // the content is moved in whole: a reader sees none of it or all
        File partial = new File(storage, uploadId);
        Files.write(partial.toPath(), upload.content.toByteArray());
        Files.move(partial.toPath(), new File(storage, file.get("id").getAsString()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        file.addProperty("size", String.valueOf(upload.content.size()));
        file.addProperty("modifiedTime", now());
        reply(exchange, 200, select(file, upload.fields).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A file in appDataFolder when that is its parent, else in the drive space (under root by default). */
    private JsonObject create(JsonObject metadata) {
        JsonObject file = metadata.deepCopy();
        String id = "file" + ids.incrementAndGet();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        if (!file.has("mimeType")) file.addProperty("mimeType", "application/octet-stream");
        if (!file.has("parents")) {
            file.add("parents", new JsonArray());
            file.getAsJsonArray("parents").add("root");
        }
        JsonArray spaces = new JsonArray();
        spaces.add(file.getAsJsonArray("parents").contains(new JsonPrimitive("appDataFolder")) ? "appDataFolder" : "drive");
        file.add("spaces", spaces);
        file.addProperty("createdTime", now());
        file.addProperty("modifiedTime", now());
        file.addProperty("size", "0");
        files.put(id, file);
        return file;
    }

    /** "*" gives every field; "id,name" or "files(id,name)" those named; none the defaults. */
    private static JsonObject select(JsonObject file, String fields) {
        if ("*".equals(fields)) return file;
        List<String> keep = fields == null ? DEFAULT_FIELDS : Arrays.asList(fields.replaceAll("^.*\\(|\\).*$|\\s", "").split(","));
        JsonObject out = new JsonObject();
        for (String key : keep) {
            if (file.has(key)) out.add(key, file.get(key));
        }
        return out;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private static String method(HttpExchange exchange) {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        return override != null ? override : exchange.getRequestMethod();
    }

    private static String idOf(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getPath();
        return path.length() > prefix.length() + 1 ? path.substring(prefix.length() + 1) : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(readAll(exchange), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The client gzips what it sends unless told not to. */
    private static byte[] readAll(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void notFound(HttpExchange exchange, String id) throws IOException {
        String error = "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + ".\"}}";
        reply(exchange, 404, error.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
