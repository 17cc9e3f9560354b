package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's HTTP API server, on 127.0.0.1: the .jsp/.do endpoints with the nonce +
 * MD5 scheme. Replies are key=value pairs joined by &lt;br&gt;, as the app parses them. It also
 * answers the geo-IP lookup (/json/) that sign-up uses to find the country, and serves the FAQ page.
 */
public final class HttpApiServer {
    public final Nonces nonces = new Nonces();
    /**
     * The operator's tariff: the price of a minute by dialled prefix, and of a text by "SMS" and
     * prefix (the switch tells the same call rates). App-to-app calls and chats are free.
     */
    static final Map<String, String> TARIFF = Map.of("1", "0.02", "44", "0.03", "49", "0.04", "7495", "0.02", "880", "0.05",
            "53", "1.20", "SMS1", "0.01", "SMS44", "0.04", "SMS7", "0.03", "SMS880", "0.02");
    /** The rates that checkClientRate gives, the tariff's to begin with. */
    public final Map<String, String> rates = new ConcurrentHashMap<>(TARIFF);
    /** The numbers (DIDs) the operator gave its subscribers, by user (OperatorServer reads them too). */
    public static final Map<String, String> dids = new ConcurrentHashMap<>();
    /** The operator's range of numbers for new subscribers, the first and the last. */
    public static final long[] DID_RANGE = {79005550100L, 79005550199L};
    /** The geo-IP table: ISO country code by client address. */
    public final Map<String, String> countries = new ConcurrentHashMap<>();
    /** Calls the switch could not put through because the callee was away: caller, callee, time. */
    private static final List<String[]> missedCalls = new CopyOnWriteArrayList<>();
    /** Each user's profile: name, emailID, nationality, dateOfBirth, state, gender, and the picture's hash. */
    public final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** The users whose calls go to their DID (forwarding subscribed). */
    public final Set<String> forwarded = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final File storage;

    public HttpApiServer(int port) throws IOException {
        storage = Files.createTempDirectory("standin-files").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/UploadDownloadFile.do", this::uploadDownload);
        server.createContext("/gif/", this::gifs);
        server.createContext("/stickers/", this::stickers);
        server.createContext("/api/checkClientRate.jsp", this::checkClientRate);
        server.createContext("/api/v2/clientCallHistory.jsp", this::clientCallHistory);
        server.createContext("/profilePictureHandler.do", this::profile);
        server.createContext("/api/countryComNumberRegistrationRequest.jsp", this::numberRegistration);
        server.createContext("/api/v2/countryComForwardingDID.jsp", this::forwardingDid);
        server.createContext("/json/", this::geoIp);
        // the FAQ page that FaqActivity shows (setting faqURL)
        server.createContext("/faq.html", e -> reply(e, "<html><body><h1>FAQ</h1><p>Calls and chats between users are free.</p></body></html>"));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The file API: a request without a nonce gets one; a request with a nonce proves the
     * password, then uploads its file parts or downloads the file named by fileName.
     */
    private void uploadDownload(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        String nonce = form.get("nonce");
        if (nonce == null) {
            reply(exchange, "status=110<br>nonce=" + nonces.issue());
            return;
        }
        int status = check(form, nonce);
        if (status != 0) {
            reply(exchange, "status=" + status);
        } else if (!form.files.isEmpty()) {
            StringBuilder out = new StringBuilder("status=0");
            for (Map.Entry<String, byte[]> file : form.files.entrySet()) {
                String name = new File(form.fileNames.get(file.getKey())).getName();
                Files.write(new File(storage, name).toPath(), file.getValue());
                out.append("<br>fileName=").append(name);
            }
            reply(exchange, out.toString());
        } else {
            String name = form.get("fileName");
            File file = name == null ? null : new File(storage, new File(name).getName());
            if (file == null || !file.isFile()) {
                reply(exchange, "status=114");
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            head(exchange, "application/octet-stream", bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        }
    }

    /** A file of the file API: one a user uploaded, or one to put there for a user to download. */
    public File file(String name) {
        return new File(storage, name);
    }

    /**
     * The GIF search (the app's GIF_SEARCH_URL points here, at /gif): /gif/search?q= finds the
     * GIFs whose tag holds the word, /gif/trending gives them all, in the search service's shape
     * results[].media[0].tinygif {url, dims}; /gif/files/TAG.gif is the image.
     */
    private void gifs(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/gif/files/")) {
            image(exchange, path, "gif");
            return;
        }
        String word = path.endsWith("/search") ? new HttpForm(exchange).get("q") : "";
        StringBuilder out = new StringBuilder("{\"results\":[");
        for (String tag : found(word)) {
            String url = baseUrl() + "/gif/files/" + tag + ".gif";
            out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"media\":[{\"tinygif\":{\"url\":\"").append(url)
                    .append("\",\"preview\":\"").append(url).append("\",\"dims\":[64,48]}}]}");
        }
        reply(exchange, out.append("]}").toString());
    }

    /**
     * The app's sticker catalog: /stickers/search?q= gives [{img, thumb, width, height}] of the
     * stickers whose tag holds the word; /stickers/files/TAG.png is the image.
     */
    private void stickers(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/stickers/files/")) {
            image(exchange, path, "png");
            return;
        }
        StringBuilder out = new StringBuilder("[");
        for (String tag : found(new HttpForm(exchange).get("q"))) {
            out.append(out.length() == 1 ? "" : ",").append("{\"img\":\"").append(tag).append(".png\",\"thumb\":\"")
                    .append(tag).append(".png\",\"width\":64,\"height\":64}");
        }
        reply(exchange, out.append("]").toString());
    }

    private static final String[] TAGS = {"hello", "happy", "thanks", "party", "love", "laugh", "cat", "dog"};

    private static List<String> found(String word) {
        List<String> tags = new ArrayList<>();
        for (String tag : TAGS) {
            if (word == null || tag.contains(word.toLowerCase())) tags.add(tag);
        }
        return tags;
    }

    /** A small image in the tag's own colour, drawn as it is asked for. */
    private static void image(HttpExchange exchange, String path, String format) throws IOException {
        String tag = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor((tag.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        head(exchange, "image/" + format, bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes.toByteArray());
        }
    }

    /** The switch tells of a call that did not reach callee. */
    public static void missedCall(String caller, String callee) {
        missedCalls.add(new String[]{caller, callee, String.valueOf(System.currentTimeMillis())});
    }

    /** A new subscriber gets the first number of the range that nobody holds, written as the operator gives them ("00" first). */
    public static synchronized void assignDid(String user) {
        for (long n = DID_RANGE[0]; n <= DID_RANGE[1] && !dids.containsKey(user); n++)
            if (!dids.containsValue("00" + n)) dids.put(user, "00" + n);
    }

    /** The rate of the longest prefix of dialedNumber that has one, "null" without one; "SMS" before the number asks for a text's. */
    private void checkClientRate(HttpExchange exchange) throws IOException {
        String asked = String.valueOf(new HttpForm(exchange).get("dialedNumber")), rate = null;
        String number = (asked.startsWith("SMS") ? "SMS" : "") + asked.replaceAll("\\D", "");
        for (int n = number.length(); n > 0 && rate == null; n--) rate = rates.get(number.substring(0, n));
        reply(exchange, String.valueOf(rate));
    }

    /**
     * The user's missed calls between from_time and to_time ("yyyy-MM-dd%20HH:mm:ss"), one
     * "call=caller|time in ms|0" each, behind the nonce scheme.
     */
    private void clientCallHistory(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        String nonce = form.get("nonce");
        if (nonce == null) {
            reply(exchange, "status=110<br>nonce=" + nonces.issue());
            return;
        }
        int status = check(form, nonce);
        StringBuilder out = new StringBuilder("status=" + status);
        if (status == 0) {
            long from, to;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
                from = format.parse(form.get("from_time")).getTime();
                to = format.parse(form.get("to_time")).getTime() + 999;
            } catch (ParseException | NullPointerException e) {
                reply(exchange, "status=111");
                return;
            }
            for (String[] call : missedCalls) {
                long time = Long.parseLong(call[2]);
                if (call[1].equals(form.get("username")) && time >= from && time <= to)
                    out.append("<br>call=").append(call[0]).append('|').append(time).append("|0");
            }
        }
        reply(exchange, out.toString());
    }

    /** What the user's profile holds under key (name, emailID, gender...), or null. */
    public String profile(String user, String key) {
        return profiles.getOrDefault(user, Map.of()).get(key);
    }

    /** The user's uploaded picture, or null. */
    public byte[] picture(String user) {
        return pictures.get(user);
    }

    /**
     * Profile info and picture, "key=value" pairs joined by commas: getNonce gives a nonce (111
     * when the picture with that hash is already there, 112 when it is not); uploadImage keeps
     * the picture and, with updateData, the info fields; getProfileInfo gives them back.
     */
    private void profile(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        String user = String.valueOf(form.get("username")), type = String.valueOf(form.get("requesttype")), hash = form.get("hash");
        Map<String, String> profile = profiles.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        if (type.equals("getNonce")) {
            int status = hash == null ? 110 : hash.equals(profile.get("hash")) ? 111 : 112;
            reply(exchange, "status=" + status + ",nonce=" + nonces.issue());
            return;
        }
        int status = check(form, form.get("nonce"));
        String[] keys = {"emailID", "nationality", "dateOfBirth", "state", "gender"};
        if (status != 0) {
            reply(exchange, "status=" + status);
        } else if (type.equals("uploadImage")) {
            if ("1".equals(form.get("updateData")))
                for (String key : new String[]{"name", "emailID", "nationality", "dateOfBirth", "state", "gender"})
                    if (form.get(key) != null) profile.put(key, form.get(key));
            if (form.files.containsKey("imageFile")) {
                pictures.put(user, form.files.get("imageFile"));
                profile.put("hash", hash);
            } else if (hash != null && !hash.equals(profile.get("hash"))) {
                status = 113;
            }
            reply(exchange, "status=" + status);
        } else if (type.equals("getProfileInfo")) {
            StringBuilder out = new StringBuilder("status=0,name=" + profile.getOrDefault("name", ""));
            for (String key : keys) out.append("<br>").append(key).append('=').append(profile.getOrDefault(key, ""));
            reply(exchange, out.toString());
        } else {
            reply(exchange, "status=114");
        }
    }

    /**
     * Forwarding of calls to the user's DID (JSON answers, behind the nonce scheme):
     * getSubscribedDID (the number the user holds), subscribeForwardDID and unsubscribeForwardDID.
     * Without a DID every request is refused.
     */
    private void forwardingDid(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        if (form.get("nonce") == null) {
            reply(exchange, "status=110<br>nonce=" + nonces.issue());
            return;
        }
        int status = check(form, form.get("nonce"));
        String user = form.get("username"), did = user == null ? null : dids.get(user), type = String.valueOf(form.get("requestType"));
        JsonObject out = new JsonObject();
        if (status == 0 && did == null) {
            status = 1;
            out.addProperty("message", "No number was purchased");
        } else if (status == 0 && type.equals("subscribeForwardDID")) {
            forwarded.add(user);
            out.addProperty("didNo", did);
        } else if (status == 0 && type.equals("getSubscribedDID")) {
            JsonArray info = new JsonArray();
            JsonObject entry = new JsonObject();
            entry.addProperty("didNo", did);
            info.add(entry);
            out.add("didInfo", info);
        } else if (status == 0) {
            status = type.equals("unsubscribeForwardDID") && did.equals(form.get("didNo")) && forwarded.remove(user) ? 0 : 114;
        }
        out.addProperty("statusCode", String.valueOf(status));
        reply(exchange, out.toString());
    }

    /** A signed-in user's number registration: "Status=0:DID" when the operator gave one, else one field. */
    private void numberRegistration(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        String nonce = form.get("nonce");
        if (nonce == null) {
            reply(exchange, "status=110<br>nonce=" + nonces.issue());
            return;
        }
        int status = check(form, nonce);
        String did = dids.get(user(form));
        reply(exchange, "Status=" + status + (status == 0 && did != null ? ":" + did : ""));
    }

    /** The country of the address asking, "" for one the table lacks (as for private addresses). */
    private void geoIp(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        reply(exchange, "{\"ip\":\"" + address + "\",\"country_code\":\"" + countries.getOrDefault(address, "") + "\"}");
    }

    /** The form's user; an e-mail user is kept as the app writes it, "%40" for "@" (sent unencoded, it reads as "@"). */
    private static String user(HttpForm form) {
        return (form.get("username") != null ? form.get("username") : String.valueOf(form.get("user"))).replace("@", "%40");
    }

    /** 0 when the nonce is fresh and the digest matches the user's password. */
    int check(HttpForm form, String nonce) {
        String user = user(form);
        String password = Accounts.password(user);
        if (!nonces.consume(nonce))
            return 106;
        if (password == null)
            return 109;
        return Nonces.digest(nonce, user, password).equals(form.get("password")) ? 0 : 108;
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        head(exchange, "text/html;charset=UTF-8", bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /**
     * A 200 answer's headers. A request that says "Connection: close" (as the app's profile and
     * file requests do) gets it back, as from a real server: the JDK server closes such a
     * connection without saying so, and the client would keep it for its next request, which
     * then meets the close as a reset.
     */
    static void head(HttpExchange exchange, String type, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection")))
            exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, length);
    }
}
