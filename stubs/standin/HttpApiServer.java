package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's HTTP API server, on 127.0.0.1: the .jsp/.do endpoints with the nonce +
 * MD5 scheme. Replies are key=value pairs joined by &lt;br&gt;, as the app parses them. It also
 * answers the geo-IP lookup (/json/) that sign-up uses to find the country.
 */
public final class HttpApiServer {
    public final Nonces nonces = new Nonces();
    /** The price per minute by dialled prefix, as checkClientRate gives it. */
    public final Map<String, String> rates = new ConcurrentHashMap<>();
    /** The numbers (DIDs) the operator gave its subscribers, by user. */
    public final Map<String, String> dids = new ConcurrentHashMap<>();
    /** The geo-IP table: ISO country code by client address. */
    public final Map<String, String> countries = new ConcurrentHashMap<>();
    /** Calls the switch could not put through because the callee was away: caller, callee, time. */
    private static final List<String[]> missedCalls = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File storage;

    public HttpApiServer(int port) throws IOException {
        storage = Files.createTempDirectory("standin-files").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/UploadDownloadFile.do", this::uploadDownload);
        server.createContext("/api/checkClientRate.jsp", this::checkClientRate);
        server.createContext("/api/v2/clientCallHistory.jsp", this::clientCallHistory);
        server.createContext("/api/countryComNumberRegistrationRequest.jsp", this::numberRegistration);
        server.createContext("/json/", this::geoIp);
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
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        }
    }

    /** The switch tells of a call that did not reach callee. */
    public static void missedCall(String caller, String callee) {
        missedCalls.add(new String[]{caller, callee, String.valueOf(System.currentTimeMillis())});
    }

    /** The rate of the longest prefix of dialedNumber that has one, "null" without one. */
    private void checkClientRate(HttpExchange exchange) throws IOException {
        String number = String.valueOf(new HttpForm(exchange).get("dialedNumber")).replaceAll("\\D", ""), rate = null;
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

    /** A signed-in user's number registration: "Status=0:DID" when the operator gave one, else one field. */
    private void numberRegistration(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        String nonce = form.get("nonce");
        if (nonce == null) {
            reply(exchange, "status=110<br>nonce=" + nonces.issue());
            return;
        }
        int status = check(form, nonce);
        String did = dids.get(String.valueOf(form.get("user")));
        reply(exchange, "Status=" + status + (status == 0 && did != null ? ":" + did : ""));
    }

    /** The country of the address asking, "" for one the table lacks (as for private addresses). */
    private void geoIp(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        reply(exchange, "{\"ip\":\"" + address + "\",\"country_code\":\"" + countries.getOrDefault(address, "") + "\"}");
    }

    /** 0 when the nonce is fresh and the digest matches the user's password. */
    int check(HttpForm form, String nonce) {
        String user = form.get("username") != null ? form.get("username") : form.get("user");
        String password = Accounts.password(user);
        if (!nonces.consume(nonce))
            return 106;
        if (password == null)
            return 109;
        return Nonces.digest(nonce, user, password).equals(form.get("password")) ? 0 : 108;
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
