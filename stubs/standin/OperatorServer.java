package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's self-service server, over HTTPS on 127.0.0.1 with a self-signed
 * certificate for that address (made with the JDK's keytool; this process is made to trust it,
 * as a device trusts the operator's certificate). It answers the menu XML (BubbleService.aspx and
 * MenuService.aspx, Method=GET_MENU: USSD codes, operations, the follow-me switch, the payment
 * link and the menu's pages) and the SOAP InvokeServiceCommand (CommandService.svc). Only a user
 * who holds a DID (Accounts) gets a menu or has a command carried out.
 */
public final class OperatorServer {
    /** The operations the menu offers, with the USSD items' codes. */
    private static final String[] OPERATIONS = {"ROAMING_ON", "CALL_LIMIT", "FOLLOW_ME"};
    /** Commands carried out: user, operation, user data. */
    public final List<String[]> commands = new CopyOnWriteArrayList<>();
    /** Whether the user's calls all go to the app (FOLLOW_ME). */
    public final Map<String, Boolean> followMe = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public OperatorServer(int port) throws Exception {
        File store = new File(Files.createTempDirectory("standin-operator").toFile(), "operator.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "operator",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/BubbleService.aspx", this::menu);
        server.createContext("/MenuService.aspx", this::menu);
        server.createContext("/CommandService.svc", this::command);
        server.createContext("/pay", exchange -> reply(exchange, "text/html", "<html><body><h1>Recharge</h1><p>"
                + query(exchange, "def") + "</p></body></html>"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The menu of the user that def names (a user name or a DID). The USSD screen lists the
     * MenuItems; the profile takes the PAYMENT link; the switch block tells the follow-me state;
     * the Body holds the menu's pages (Div) for the menu screen.
     */
    private void menu(HttpExchange exchange) throws IOException {
        String user = Accounts.holder(query(exchange, "def"));
        if (user == null) {
            reply(exchange, "text/xml", "<Response><OPERATION_RESULT>0</OPERATION_RESULT><RESULT_CODE>0</RESULT_CODE>"
                    + "<ERROR_MSG>This number has no services</ERROR_MSG></Response>");
            return;
        }
        String sw = followMe.getOrDefault(user, false) ? "ON" : "OFF";
        reply(exchange, "text/xml", "<Response><OPERATION_RESULT>1</OPERATION_RESULT><RESULT_CODE>1</RESULT_CODE>"
                + "<ERROR_CODE>0</ERROR_CODE><ERROR_MSG></ERROR_MSG><GET_MENU>"
                + item("Balance", "USSD", "Balance check", "", "<UssdBlock Position=\"1\" Type=\"Static\">*100#</UssdBlock>")
                + item("Top up", "USSD", "Top up with a voucher", "", "<UssdBlock Position=\"1\" Type=\"Static\">*101*</UssdBlock>"
                + "<UssdBlock Position=\"2\" Type=\"Input\" Title=\"Voucher\"/><UssdBlock Position=\"3\" Type=\"Static\">#</UssdBlock>")
                + item("Roaming", "Operation", "Roaming on", OPERATIONS[0], "<OperationBlock Position=\"1\" Type=\"Static\">ON</OperationBlock>")
                + item("Call limit", "Operation", "Monthly call limit", OPERATIONS[1], "<OperationBlock Position=\"1\" Type=\"Input\" Title=\"Limit\"/>")
                + item("All calls in the app", "Operation", "Follow me", OPERATIONS[2], "<OperationBlock Position=\"1\" Type=\"Switch\" Data=\"" + sw + "\"/>")
                + "<MenuItem><Label>Recharge</Label><Type>WebLink</Type><Description>Personal account</Description>"
                + "<Operation>PAYMENT</Operation><Link>" + baseUrl() + "/pay?def=" + Accounts.did(user) + "</Link></MenuItem>"
                + "<Body><Div id=\"main\"><Item type=\"Navigation\" to=\"services\" title=\"Services\"/>"
                + "<Item type=\"WebLink\" link=\"" + baseUrl() + "/pay?def=" + Accounts.did(user) + "\" title=\"Recharge\"/></Div>"
                + "<Div id=\"services\"><Item type=\"Operation\" key=\"" + OPERATIONS[0] + "\" title=\"Roaming on\"/>"
                + "<Item type=\"Input\" key=\"" + OPERATIONS[1] + "\" title=\"Monthly call limit\"/></Div></Body>"
                + "</GET_MENU></Response>");
    }

    private static String item(String label, String type, String description, String operation, String blocks) {
        return "<MenuItem><Label>" + label + "</Label><Channel>" + type + "</Channel><Type>" + type + "</Type><Description>"
                + description + "</Description><Operation>" + operation + "</Operation><Command>" + blocks + "</Command></MenuItem>";
    }

    /** InvokeServiceCommand: ResultCode 1 when carried out, 0 when refused. */
    private void command(HttpExchange exchange) throws IOException {
        String body = new String(HttpForm.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String user = Accounts.holder(tag(body, "contractNum")), operation = tag(body, "operation"), data = tag(body, "userData");
        boolean done = user != null && List.of(OPERATIONS).contains(operation);
        if (done && operation.equals("FOLLOW_ME")) followMe.put(user, "Switch=ON".equals(data));
        if (done) commands.add(new String[]{user, operation, data});
        reply(exchange, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<InvokeServiceCommandResponse xmlns=\"http://tempuri.org/\"><InvokeServiceCommandResult><ResultCode>"
                + (done ? 1 : 0) + "</ResultCode></InvokeServiceCommandResult></InvokeServiceCommandResponse></s:Body></s:Envelope>");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
