package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's self-service server over HTTPS on 127.0.0.1 (the app's setting
 * operator_server). MenuService.aspx and BubbleService.aspx answer a subscriber's menu
 * (Method=GET_MENU, def = the subscriber or their DID): USSD codes, operations, the "all calls in
 * the app" switch, the payment link and the menu's pages. CommandService.svc carries out the SOAP
 * InvokeServiceCommand. Only a subscriber who holds a DID (HttpApiServer.dids) gets a menu or has
 * a command carried out. MenuService checks the app's operator account twice, as the service
 * does: HTTP basic sign-in and the login/password fields; a wrong account gets OPERATION_RESULT
 * 0. The certificate is LiveChatServer's, which the JVM trusts.
 */
public final class OperatorServer {
    /** The operator account the app is built with. */
    public String user = "YOUR_USERNAME", password = "YOUR_PASSWORD", login = "YOUR_LOGIN", loginPassword = "YOUR_PASSWORD";
    /** Whether a subscriber's calls all go through the app (the FOLLOW_ME operation). */
    public final Map<String, Boolean> allCallsInApp = new ConcurrentHashMap<>();
    /** Commands carried out: subscriber, operation, user data. */
    public final List<String[]> commands = new CopyOnWriteArrayList<>();
    /** The operations the menu offers. */
    private static final List<String> OPERATIONS = List.of("ROAMING_ON", "CALL_LIMIT", "FOLLOW_ME");
    private final HttpsServer server;

    public OperatorServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(LiveChatServer.sslContext()));
        server.createContext("/MenuService.aspx", this::menu).setAuthenticator(new BasicAuthenticator("operator") {
            @Override
            public boolean checkCredentials(String name, String secret) {
                return user.equals(name) && password.equals(secret);
            }
        });
        server.createContext("/BubbleService.aspx", this::menu);
        server.createContext("/CommandService.svc", this::command);
        server.createContext("/pay", exchange -> HttpApiServer.reply(exchange, "<html><body><h1>Recharge</h1><p>"
                + new HttpForm(exchange).get("def") + "</p></body></html>"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The subscriber a user name or DID (with or without its "007" prefix) stands for, when they hold a DID; else null. */
    private static String holder(String userOrDid) {
        if (userOrDid == null) return null;
        if (HttpApiServer.dids.containsKey(userOrDid)) return userOrDid;
        for (Map.Entry<String, String> e : HttpApiServer.dids.entrySet())
            if (e.getValue().replaceFirst("^007", "").equals(userOrDid.replaceFirst("^007", ""))) return e.getKey();
        return null;
    }

    /**
     * The USSD screen lists the MenuItems; the profile takes the PAYMENT link; the switch block
     * tells the follow-me state; the Body holds the pages (Div) of the menu screen.
     */
    private void menu(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        boolean signedIn = exchange.getRequestURI().getPath().startsWith("/BubbleService")
                || login.equals(form.get("login")) && loginPassword.equals(form.get("password"));
        String subscriber = "GET_MENU".equals(form.get("Method")) && signedIn ? holder(form.get("def")) : null;
        if (subscriber == null) {
            HttpApiServer.reply(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Menu><OPERATION_RESULT>0</OPERATION_RESULT>"
                    + "<RESULT_CODE>0</RESULT_CODE><ERROR_MSG>This number has no services</ERROR_MSG></Menu>");
            return;
        }
        String state = allCallsInApp.getOrDefault(subscriber, false) ? "ON" : "OFF";
        String pay = baseUrl() + "/pay?def=" + HttpApiServer.dids.get(subscriber);
        HttpApiServer.reply(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Menu><OPERATION_RESULT>1</OPERATION_RESULT>"
                + "<RESULT_CODE>1</RESULT_CODE><ERROR_CODE>0</ERROR_CODE><ERROR_MSG></ERROR_MSG><GET_MENU>"
                + item("Balance", "USSD", "Balance check", "", "<UssdBlock Position=\"1\" Type=\"Static\">*100#</UssdBlock>")
                + item("Top up", "USSD", "Top up with a voucher", "", "<UssdBlock Position=\"1\" Type=\"Static\">*101*</UssdBlock>"
                + "<UssdBlock Position=\"2\" Type=\"Input\" Title=\"Voucher\"/><UssdBlock Position=\"3\" Type=\"Static\">#</UssdBlock>")
                + item("Roaming", "Operation", "Roaming on", "ROAMING_ON", "<OperationBlock Position=\"1\" Type=\"Static\">ON</OperationBlock>")
                + item("Call limit", "Operation", "Monthly call limit", "CALL_LIMIT", "<OperationBlock Position=\"1\" Type=\"Input\" Title=\"Limit\"/>")
                + item("All calls in the app", "Operation", "Follow me", "FOLLOW_ME",
                "<OperationBlock Position=\"1\" Type=\"Switch\" Title=\"All calls in the app\" Data=\"" + state + "\"/>")
                + "<MenuItem><Label>Recharge</Label><Type>WebLink</Type><Description>Personal account</Description>"
                + "<Operation>PAYMENT</Operation><Link>" + pay + "</Link></MenuItem>"
                + "<Body><Div id=\"main\"><Item type=\"Navigation\" to=\"services\" title=\"Services\"/>"
                + "<Item type=\"WebLink\" link=\"" + pay + "\" title=\"Recharge\"/></Div>"
                + "<Div id=\"services\"><Item type=\"Input\" key=\"CALL_LIMIT\" title=\"Monthly call limit\"/></Div></Body>"
                + "</GET_MENU></Menu>");
    }

    private static String item(String label, String type, String description, String operation, String blocks) {
        return "<MenuItem><Label>" + label + "</Label><Channel>" + type + "</Channel><Type>" + type + "</Type><Description>"
                + description + "</Description><Operation>" + operation + "</Operation><Command>" + blocks + "</Command></MenuItem>";
    }

    /** InvokeServiceCommand: ResultCode 1 when carried out, 0 when refused. */
    private void command(HttpExchange exchange) throws IOException {
        String body = new String(HttpForm.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String subscriber = holder(tag(body, "contractNum")), operation = tag(body, "operation"), data = tag(body, "userData");
        boolean done = subscriber != null && OPERATIONS.contains(operation);
        if (done && operation.equals("FOLLOW_ME")) allCallsInApp.put(subscriber, "Switch=ON".equals(data));
        if (done) commands.add(new String[]{subscriber, operation, data});
        HttpApiServer.reply(exchange, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<InvokeServiceCommandResponse xmlns=\"http://tempuri.org/\"><InvokeServiceCommandResult><ResultCode>"
                + (done ? 1 : 0) + "</ResultCode></InvokeServiceCommandResult></InvokeServiceCommandResponse></s:Body></s:Envelope>");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
