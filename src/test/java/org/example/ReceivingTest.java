package org.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnenix.sync.client.config.ClientTokenGenerator;
import com.melnenix.sync.client.config.HttpSyncClientConfigurator;
import com.melnenix.sync.client.servlet.HttpSyncClientServlet;

import datasync.stub.SyncServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client, joined as the example joins it, receives what the stand-in server sends, and shows it on its
 * status page.
 */
public class ReceivingTest {

    /** The application's servlet: it keeps each DTO, and fails to sync "fail". */
    public static class RecordingSyncServlet extends HttpSyncClientServlet<String> {

        private static final long serialVersionUID = 1L;
        /**
         * sync runs on Jetty's request threads while the test thread reads this list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        protected void sync(String dto) {
            received.add(dto);
            if ("fail".equals(dto)) {
                // The test expects this exception to come back as a 200 answer with FAILED, not as
                // an HTTP error.
                throw new IllegalStateException("The store is down");
            }
        }
    }

    private static SyncServerStub stub;
    private static Server jetty;
    private static RecordingSyncServlet servlet;
    private static URL url;

    @BeforeClass
    public static void startStandInAndClient() throws Exception {
        stub = new SyncServerStub(0, "/sync");
        servlet = new RecordingSyncServlet();
        jetty = ExampleSyncClient.start(servlet, 0);
        // The client was started on port 0, so the port it got is read from its first connector.
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpSyncClientConfigurator configurator = ExampleSyncClient.configurator(port,
                "http://localhost:" + stub.getPort());
        servlet.setConfigurator(configurator);
        configurator.doConfigure();
        // This path must match the one given to the stub above, or stub.send posts to the wrong
        // servlet.
        url = new URL("http://localhost:" + port + "/sync");
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        stub.stop();
    }

    private static String statusPage() throws Exception {
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void syncsWhatTheServerSendsAndCountsItOnTheStatusPage() throws Exception {
        // Each list holds one answer because this stub has exactly one ready client.
        assertEquals(Collections.singletonList("example-client: 200 SYNCED Synchronization task completed."),
                stub.send("hello"));
        assertEquals(Collections.singletonList("example-client: 200 FAILED Synchronization failed."),
                stub.send("fail"));
        // All tests share this servlet, so these counts hold only while no other test here gets a
        // DTO synced or failed.
        assertEquals(Arrays.asList("hello", "fail"), servlet.received);
        assertTrue(statusPage().contains("<B>Synced:</B> 1<BR><B>Failed:</B> 1<BR>"));
    }

    @Test
    public void answersAPingWithNoPage() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A ping is answered with 200 and an empty body instead of the status page.
        conn.setRequestProperty("X-DSF-CLIENTPING", "true");
        assertEquals(200, conn.getResponseCode());
        assertEquals(0, conn.getInputStream().readAllBytes().length);
    }

    @Test
    public void rejectsUnknownSendersAndCountsTheRejections() throws Exception {
        byte[] body = SyncServerStub.dtoMessage("intruder");
        String token = ClientTokenGenerator.getToken();

        // These three requests fail on a wrong token, an unknown server id, and a signature over a
        // different body. Rejected: 2 shows the wrong-token answer is not counted as a rejection.
        assertEquals("200 WRONG_CLIENT Unrecognized client token.",
                SyncServerStub.post(url, body, "X-DSF-CLIENT-TOKEN", "another client's"));
        assertEquals("200 REJECTED Synchronization request rejected.",
                SyncServerStub.post(url, body, "X-DSF-CLIENT-TOKEN", token, "X-DSF-SERVER-ID", "unknown"));
        assertEquals("200 REJECTED Synchronization request rejected.",
                SyncServerStub.post(url, body, "X-DSF-CLIENT-TOKEN", token, "X-DSF-SERVER-ID", stub.serverId,
                        "X-DSF-SIGNATURE", stub.sign(SyncServerStub.dtoMessage("another"))));

        assertFalse(servlet.received.contains("intruder"));
        assertTrue(statusPage().contains("<B>Rejected:</B> 2<BR>"));
    }

    @Test
    public void answersAnUnreadableMessageWithBadRequest() throws Exception {
        byte[] body = "not a message".getBytes(StandardCharsets.UTF_8);
        // The token, server id and signature are all valid, so the 400 comes from reading the
        // message itself.
        assertEquals("400", SyncServerStub.post(url, body, "X-DSF-CLIENT-TOKEN", ClientTokenGenerator.getToken(),
                "X-DSF-SERVER-ID", stub.serverId, "X-DSF-SIGNATURE", stub.sign(body)));
    }
}
