/*
 * The constructor starts the HTTPS server and then the WebSocket server, and waits until onStart
 * releases the latch, so the port getters work once it returns. Each socket message is dispatched
 * by its type through onMessage. A connection that has not logged in is closed with code 1008
 * before its message is handled. Two maps are shared: peers maps a connection to its state, and
 * sockets maps a peer id to its connection. freeAgent returns the first agent found in peers, even
 * one that is already paired. One counter numbers visitor ids, conversation ids and stored file
 * names together. sslContext sets JVM-wide trust-store properties on every call.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the live-chat service the chat SDK (com.elvalio.revechatsdk) talks to, on
 * 127.0.0.1: the JSON WebSocket and the HTTPS upload/download server.
 * <p>
 * Socket: a login (type 16) with userType 2 registers an agent (its "from" is its id); any other
 * login is a visitor, answered with its address, the account's package, the agent status (21)
 * and the widget settings (768). Pings (100) get an ack (263). A chat request (22, chatSession
 * initiate) goes to an online agent, or is declined; terminate ends the chat on both sides.
 * Offline messages (101) are kept in offlineMessages. Every other message with a "to" is relayed
 * to that peer with "from" set to the sender; an agent's messages also get its name and a time
 * stamp. An agent accepting (21, chatSession accepted) pairs it with the visitor. A call invite
 * (256) gets its conversation id here ("100 trying") on its way to the agent.
 * <p>
 * HTTPS: a multipart POST to / stores the file of field datafile and answers {"file","thumb"}
 * (a thumbnail for images); GET /files/NAME sends a stored file back. The certificate is made
 * with the JDK's keytool for 127.0.0.1 and put in this JVM's trust store, as a device trusts
 * the real service's certificate.
 */
public final class LiveChatServer extends WebSocketServer {
    public final List<JsonObject> offlineMessages = new CopyOnWriteArrayList<>();
    /** The account's package in the login reply; 3 is a package with voice and video calls. */
    public int packageId = 3;
    private final Map<WebSocket, Peer> peers = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpsServer https;
    private final File storage;

    private static final class Peer {
        String id;
        String name;
        boolean agent;
        String partner;
    }

    public LiveChatServer() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        storage = Files.createTempDirectory("standin-livechat").toFile();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::upload);
        https.createContext("/files/", this::download);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        start();
        started.await();
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + getPort() + "/s/W/ws/";
    }

    public String uploadUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    public String filesUrl() {
        return uploadUrl() + "files/";
    }

    public void shutdown() throws InterruptedException {
        https.stop(0);
        stop();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = peers.remove(conn);
        if (peer != null && peer.id != null)
            sockets.remove(peer.id, conn);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.err.println("live-chat stand-in: " + e);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        int type = m.get("type").getAsInt();
        Peer peer = peers.get(conn);
        if (type == 16) {
            login(conn, m);
        } else if (peer == null) {
            conn.close(1008, "login first");
        } else if (type == 100) {
            send(conn, object("type", 263, "ack", true));
        } else if (type == 22) {
            chatRequest(peer, m.getAsJsonObject("stanza"));
        } else if (type == 101) {
            m.addProperty("from", peer.id);
            offlineMessages.add(m);
        } else if (type == 19 && m.has("name") && !m.get("name").isJsonNull()) {
            peer.name = m.get("name").getAsString();
        } else if (m.has("to") && !m.get("to").isJsonNull()) {
            relay(peer, m);
        }
    }

    private void login(WebSocket conn, JsonObject m) {
        Peer peer = new Peer();
        peer.agent = m.has("userType") && m.get("userType").getAsInt() == 2;
        peer.id = peer.agent && m.has("from") ? m.get("from").getAsString() : "visitor-" + counter.incrementAndGet();
        peer.name = m.has("name") && !m.get("name").isJsonNull() ? m.get("name").getAsString() : peer.id;
        peers.put(conn, peer);
        sockets.put(peer.id, conn);
        send(conn, object("type", 16, "response", 200, "from", peer.id, "pkgid", packageId));
        if (!peer.agent) {
            send(conn, object("type", 21, "agentStatus", freeAgent() != null ? "yes" : "no", "status", "idle", "queue", 0));
            send(conn, object("type", 768, "attr_chat_window", "{\"is_voice_enabled\":\"on\",\"is_video_enabled\":\"on\"}"));
        }
    }

    private Peer freeAgent() {
        for (Peer peer : peers.values())
            if (peer.agent)
                return peer;
        return null;
    }

    private void chatRequest(Peer visitor, JsonObject stanza) {
        String session = stanza.get("chatSession").getAsString();
        if (session.equals("initiate")) {
            Peer agent = freeAgent();
            if (agent == null)
                send(sockets.get(visitor.id), object("type", 21, "chatSession", "decline"));
            else
                send(sockets.get(agent.id), object("type", 21, "chatSession", "initiate", "from", visitor.id, "name", visitor.name));
        } else if (session.equals("terminate") && visitor.partner != null) {
            send(sockets.get(visitor.id), object("type", 21, "chatSession", "end", "from", visitor.partner));
            send(sockets.get(visitor.partner), object("type", 21, "chatSession", "end", "from", visitor.id));
            visitor.partner = null;
        }
    }

    private void relay(Peer sender, JsonObject m) {
        String to = m.get("to").getAsString();
        WebSocket target = sockets.get(to);
        if (target == null || to.equals(sender.id))
            return;
        m.addProperty("from", sender.id);
        if (sender.agent) {
            m.addProperty("aname", sender.name);
            if (!m.has("name"))
                m.addProperty("name", sender.name);
            if (!m.has("timestamp"))
                m.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            if (m.has("chatSession")) {
                String session = m.get("chatSession").getAsString();
                sender.partner = session.equals("accepted") ? to : null;
                Peer visitor = peers.get(target);
                if (visitor != null)
                    visitor.partner = sender.partner;
            }
        }
        JsonObject stanza = m.has("stanza") && m.get("stanza").isJsonObject() ? m.getAsJsonObject("stanza") : null;
        if (m.get("type").getAsInt() == 256 && stanza != null && "invite".equals(stanza.get("header").getAsString())
                && "none".equals(stanza.get("conversation_id").getAsString())) {
            String conversationId = "conv-" + counter.incrementAndGet();
            stanza.addProperty("conversation_id", conversationId);
            JsonObject trying = new JsonObject();
            trying.addProperty("header", "100 trying");
            trying.addProperty("conversation_id", conversationId);
            send(sockets.get(sender.id), object("type", 256, "from", to, "to", sender.id, "stanza", trying));
        }
        send(target, m);
    }

    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonObject)
                o.add((String) pairs[i], (JsonObject) v);
            else if (v instanceof Number)
                o.addProperty((String) pairs[i], (Number) v);
            else if (v instanceof Boolean)
                o.addProperty((String) pairs[i], (Boolean) v);
            else
                o.addProperty((String) pairs[i], (String) v);
        }
        return o;
    }

    private static void send(WebSocket conn, JsonObject m) {
        if (conn != null && conn.isOpen())
            conn.send(m.toString());
    }

    /** Stores the datafile part under a fresh name; images also get a thumbnail. */
    private void upload(HttpExchange exchange) throws IOException {
        HttpForm form = new HttpForm(exchange);
        byte[] bytes = form.files.get("datafile");
        if (!"POST".equals(exchange.getRequestMethod()) || bytes == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String name = counter.incrementAndGet() + "_" + new File(form.fileNames.get("datafile")).getName();
        Files.write(new File(storage, name).toPath(), bytes);
        JsonObject reply = object("file", name);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image != null) {
            int width = Math.max(1, image.getWidth() * 100 / Math.max(image.getWidth(), image.getHeight()));
            int height = Math.max(1, image.getHeight() * 100 / Math.max(image.getWidth(), image.getHeight()));
            BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            thumb.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            ImageIO.write(thumb, "jpg", new File(storage, "thumb_" + name));
            reply.addProperty("thumb", "thumb_" + name);
        }
        HttpApiServer.reply(exchange, reply.toString());
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(storage, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    /** A key pair for 127.0.0.1, made once per JVM, which the JVM then trusts (OperatorServer uses it too). */
    static synchronized SSLContext sslContext() throws Exception {
        File keyStore = new File(System.getProperty("java.io.tmpdir"), "standin-livechat.p12");
        if (!keyStore.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }
}
