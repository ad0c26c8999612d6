/*
 * A plain stand-in for the DataSync server, which can't be had here; it is not that server.  It registers clients
 * at /ClientConfig the way HttpSyncClientConfigurator expects, hands them its public key, and sends each line typed
 * on its standard input, as a signed DtoMessage, to every client that has woken it.
 *
 * Usage: SyncServerStub <port> <client-servlet-path>
 */
package datasync.stub;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.XStreamMessageSerializer;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class SyncServerStub {

    /** A registered client. */
    public static class Client {
        final HttpSyncClientConfig config;
        final String token;
        final String address;
        public volatile boolean ready = false;

        Client(HttpSyncClientConfig config, String token, String address) {
            this.config = config;
            this.token = token;
            this.address = address;
        }
    }

    private static final MessageSerializer JSON = new JsonMessageSerializer();
    private static final MessageSerializer XSTREAM = new XStreamMessageSerializer();

    public final String serverId = UUID.randomUUID().toString();
    public final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, String> addressesByConfigId = new HashMap<>();
    private final KeyPair keys;
    private final String clientServletPath;
    private final HttpServer server;

    public SyncServerStub(int port, String clientServletPath) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        this.clientServletPath = clientServletPath;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ClientConfig", this::clientConfig);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void clientConfig(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String token = headers.getFirst("X-DSF-CLIENT-TOKEN");
        Client client = clients.get(String.valueOf(headers.getFirst("X-DSF-CLIENT-ID")));
        switch (exchange.getRequestMethod()) {
        case "GET":
            if (client != null && client.token.equals(token) && headers.getFirst("X-DSF-FORCE-RECONFIGURE") == null) {
                sendKey(exchange, 202);
                break;
            }
            String configId = UUID.randomUUID().toString();
            String address = headers.getFirst("X-DSF-CLIENT-ADDRESS");
            addressesByConfigId.put(configId,
                    "null".equals(address) ? exchange.getRemoteAddress().getAddress().getHostAddress() : address);
            exchange.getResponseHeaders().set("X-DSF-CONFIG-ID", configId);
            exchange.sendResponseHeaders(200, -1);
            break;
        case "PUT":
            address = addressesByConfigId.remove(headers.getFirst("X-DSF-CONFIG-ID"));
            if (address == null) {
                exchange.sendResponseHeaders(404, -1);
                break;
            }
            ConfigMessage msg = (ConfigMessage) JSON.deserialize(exchange.getRequestBody());
            HttpSyncClientConfig config = msg.getMessageBody();
            clients.put(config.getClientId(), new Client(config, token, address));
            System.out.println("Registered client [" + config.getClientId() + "] at " + address + ":" + config.getPort());
            sendKey(exchange, 200);
            break;
        case "POST":
            if (client == null || headers.getFirst("X-DSF-WAKE-SENDER") == null) {
                exchange.sendResponseHeaders(404, -1);
                break;
            }
            client.ready = true;
            exchange.sendResponseHeaders(200, -1);
            break;
        default:
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    /** Answers with the server's X.509-encoded public key, its algorithm and the server id. */
    private void sendKey(HttpExchange exchange, int status) throws IOException {
        byte[] key = keys.getPublic().getEncoded();
        exchange.getResponseHeaders().set("X-DSF-MESSAGE-KEY-ALGORITHM", keys.getPublic().getAlgorithm());
        exchange.getResponseHeaders().set("X-DSF-SERVER-ID", serverId);
        exchange.sendResponseHeaders(status, key.length);
        exchange.getResponseBody().write(key);
    }

    /** Serializes a DtoMessage with a new id and the line as its DTO, as the client servlet's default reads it. */
    public static byte[] dtoMessage(String line) throws IOException {
        DtoMessage<String> msg = new DtoMessage<>();
        msg.setId(UUID.randomUUID().toString());
        msg.setDTO(line);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        XSTREAM.serialize(msg, body);
        return body.toByteArray();
    }

    /** Signs the body with the server's private key, in Base64. */
    public String sign(byte[] body) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(body);
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Sends the line to every ready client and returns each client's answer. */
    public List<String> send(String line) throws IOException, GeneralSecurityException {
        byte[] body = dtoMessage(line);
        String signature = sign(body);
        List<String> answers = new ArrayList<>();
        for (Client client : clients.values()) {
            if (client.ready) {
                URL url = new URL("http://" + client.address + ":" + client.config.getPort() + clientServletPath);
                answers.add(client.config.getClientId() + ": " + post(url, body, "X-DSF-CLIENT-TOKEN", client.token,
                        "X-DSF-SERVER-ID", serverId, "X-DSF-SIGNATURE", signature));
            }
        }
        return answers;
    }

    /**
     * Posts the body with the given header names and values, and returns the answer's HTTP status followed, for a
     * SynchronizationResultMessage, by its sync status and message body, and "(gzip)" when it came gzipped.
     */
    public static String post(URL url, byte[] body, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int status = conn.getResponseCode();
        if (status != 200) {
            return String.valueOf(status);
        }
        boolean gzip = "gzip".equals(conn.getContentEncoding());
        try (InputStream in = gzip ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream()) {
            SynchronizationResultMessage result = (SynchronizationResultMessage) XSTREAM.deserialize(in);
            return status + " " + result.getSyncStatusCode() + " " + result.getMessageBody() + (gzip ? " (gzip)" : "");
        }
    }

    public static void main(String[] args) throws Exception {
        SyncServerStub stub = new SyncServerStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("DataSync server stand-in on port " + stub.getPort() + ", server id " + stub.serverId
                + ".  Each line typed is sent to the ready clients.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            stub.send(line).forEach(System.out::println);
        }
    }
}
