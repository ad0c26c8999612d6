/*
 * Runs ExampleSyncClient's PrintingSyncServlet in one Jetty server on a free port, under three
 * paths that differ only in configurator and init parameters, and calls them over HTTP with
 * SyncServerStub's post and dtoMessage. /big and /small share one configurator and differ only in
 * compression-threshold. /unconfigured has no configurator and names JsonMessageSerializer.
 */
package org.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.sync.client.config.HttpSyncClientConfigurator;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;

import datasync.stub.SyncServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client servlet takes its init parameters, and answers only GET and POST.
 */
public class ServletSetupTest {

    private static Server jetty;
    private static String base;

    /**
     * initParameters alternate name and value, so ("a", "1", "b", "2") sets a=1 and b=2; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static ServletHolder servlet(HttpSyncClientConfigurator configurator, String... initParameters) {
        ExampleSyncClient.PrintingSyncServlet servlet = new ExampleSyncClient.PrintingSyncServlet();
        if (configurator != null) {
            servlet.setConfigurator(configurator);
        }
        ServletHolder holder = new ServletHolder(servlet);
        for (int i = 0; i < initParameters.length; i += 2) {
            holder.setInitParameter(initParameters[i], initParameters[i + 1]);
        }
        return holder;
    }

    @BeforeClass
    public static void startServlets() throws Exception {
        // Run once and shared by /big and /small, which answer 200 below, while /unconfigured,
        // which has none, answers 503.
        HttpSyncClientConfigurator configured = new HttpSyncClientConfigurator();
        configured.setSkipConfiguration(true);
        configured.doConfigure();

        ServletContextHandler context = new ServletContextHandler();
        // Both get the same body but have thresholds of 1 and 100000, and the test expects gzip
        // from /big only, so the answer is over 1 byte and not over 100000.
        context.addServlet(servlet(configured, "sender-validation", "true",
                "compress-responses", "true", "compression-threshold", "1"), "/big");
        context.addServlet(servlet(configured, "sender-validation", "true",
                "compress-responses", "true", "compression-threshold", "100000"), "/small");
        context.addServlet(servlet(null, "serializer", JsonMessageSerializer.class.getName()), "/unconfigured");
        jetty = new Server(0);
        jetty.setHandler(context);
        jetty.start();
        // new Server(0) made a single connector, whose local port is the one the system picked.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    @Test
    public void compressesAnswersAboveTheThresholdOnly() throws Exception {
        // Posted without token, server id or signature headers, so both answers are WRONG_CLIENT;
        // post adds "(gzip)" when the Content-Encoding is gzip.
        byte[] body = SyncServerStub.dtoMessage("data");
        assertEquals("200 WRONG_CLIENT Unrecognized client token. (gzip)",
                SyncServerStub.post(new URL(base + "big"), body));
        assertEquals("200 WRONG_CLIENT Unrecognized client token.",
                SyncServerStub.post(new URL(base + "small"), body));
    }

    @Test
    public void takesTheSerializerOfItsInitParameters() throws Exception {
        // A GET returns the servlet's HTML status page, which names its serializer.
        String page = new String(new URL(base + "unconfigured").openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("<B>Serializer:</B> " + JsonMessageSerializer.class.getName()));

        ServletContextHandler context = new ServletContextHandler();
        // With an unknown class name, starting fails with a ServletException caused by a
        // SynchronizationServiceRuntimeException, and the finally stops this server either way.
        context.addServlet(servlet(null, "serializer", "no.such.Serializer"), "/");
        Server broken = new Server(0);
        broken.setHandler(context);
        try {
            broken.start();
            fail("A servlet with an unknown serializer started");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof SynchronizationServiceRuntimeException);
        } finally {
            broken.stop();
        }
    }

    @Test
    public void refusesMessagesBeforeItIsConfigured() throws Exception {
        // post gives only the status when it is not 200.
        assertEquals("503", SyncServerStub.post(new URL(base + "unconfigured"), SyncServerStub.dtoMessage("early")));
    }

    @Test
    public void allowsOnlyGetAndPost() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "big").openConnection();
        conn.setRequestMethod("PUT");
        assertEquals(405, conn.getResponseCode());
        // The exact string, order included, with no space.
        assertEquals("GET,POST", conn.getHeaderField("Allow"));
    }
}
