package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the operator's XML service over HTTPS on 127.0.0.1 (the app's setting
 * operator_server): MenuService.aspx answers a subscriber's menu (Method=GET_MENU, def = the
 * subscriber) with its "all calls in the app" switch. The app's operator account is checked twice,
 * as the service does: HTTP basic sign-in and the login/password fields; a wrong account gets
 * OPERATION_RESULT 0. The certificate is LiveChatServer's, which the JVM trusts.
 */
public final class OperatorServer {
    /** The operator account the app is built with. */
    public String user = "YOUR_USERNAME", password = "YOUR_PASSWORD", login = "YOUR_LOGIN", loginPassword = "YOUR_PASSWORD";
    /** Whether a subscriber's calls all go through the app. */
    public final Map<String, Boolean> allCallsInApp = new ConcurrentHashMap<>();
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
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void menu(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        boolean ok = "GET_MENU".equals(form.get("Method")) && login.equals(form.get("login")) && loginPassword.equals(form.get("password"));
        String state = allCallsInApp.getOrDefault(String.valueOf(form.get("def")), false) ? "ON" : "OFF";
        HttpApiServer.reply(exchange, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Menu><OPERATION_RESULT>" + (ok ? 1 : 0)
                + "</OPERATION_RESULT>" + (ok ? "<MenuItem Title=\"All calls in the app\"><Command><OperationBlock Position=\"1\" Type=\"Switch\""
                + " Title=\"All calls in the app\" Data=\"" + state + "\"/></Command></MenuItem>" : "") + "</Menu>");
    }
}
