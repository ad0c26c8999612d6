/*
 * Drives HttpSyncClientConfigurator against one SyncServerStub that runs for the whole class, and
 * judges each run by what the server's clients map holds afterwards. The map is shared, so each
 * test registers under its own client id. Tests that need other server answers put a JDK
 * HttpServer in front that counts requests and answers with chosen status codes. The assertions
 * follow doConfigure directly, so they rely on registration being over when it returns. Only the
 * incompatible-server test waits for an exception from another thread.
 */
package org.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melnenix.sync.client.config.HttpSyncClientConfigurator;
import com.melnenix.sync.client.security.ServerSecurityManager;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import datasync.stub.SyncServerStub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpSyncClientConfigurator registers its configs with the stand-in server, and follows the server's answers.
 */
public class ConfigurationTest {

    /**
     * Shared by all tests; its clients map is keyed by client id.
     */
    private static SyncServerStub stub;
    private static String stubUrl;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        stub = new SyncServerStub(0, "/sync");
        stubUrl = "http://localhost:" + stub.getPort();
    }

    @AfterClass
    public static void stopStandIn() {
        stub.stop();
    }

    /**
     * Passes validate(): the id, name and version are non-empty and the port is positive, while
     * clientAddress stays null. config("") gives one that validate() rejects.
     */
    private static HttpSyncClientConfig config(String clientId) {
        HttpSyncClientConfig config = new HttpSyncClientConfig();
        config.setClientId(clientId);
        config.setClientNodeId("node");
        config.setApplicationName("test");
        config.setApplicationVersion("1.0");
        config.setPort(8080);
        return config;
    }

    private static HttpSyncClientConfigurator configurator(Set<HttpSyncClientConfig> configs, String... urls) {
        HttpSyncClientConfigurator configurator = new HttpSyncClientConfigurator();
        configurator.setConfiguration(configs);
        // Collectors.toSet keeps no order, so with several URLs a test can't rely on which server
        // is tried first.
        configurator.setSyncServerUrls(Arrays.stream(urls).map(URI::create).collect(Collectors.toSet()));
        configurator.setConfigureSynchronously(true);
        return configurator;
    }

    /** A server in front of the stand-in that answers with the handler's status codes. */
    private static HttpServer front(HttpHandler handler) throws IOException {
        HttpServer front = HttpServer.create(new InetSocketAddress(0), 0);
        // The handler only sets the status and headers, and closing the exchange ends each answer;
        // the context "/" takes every path.
        front.createContext("/", exchange -> {
            handler.handle(exchange);
            exchange.close();
        });
        front.start();
        return front;
    }

    @Test
    public void registersEachValidConfigOnceAndSkipsTheInvalid() {
        HttpSyncClientConfigurator configurator = configurator(
                new HashSet<>(Arrays.asList(config("a"), config("b"), config(""))), stubUrl);
        configurator.setConfigureSingleThreaded(true);
        configurator.doConfigure();

        assertTrue(configurator.isConfigured());
        // The stub sets ready only on a POST with X-DSF-WAKE-SENDER from a known client, so this
        // shows that each valid config went through GET, PUT and POST.
        assertTrue(stub.clients.get("a").ready);
        assertTrue(stub.clients.get("b").ready);
        // No entry under "" shows the invalid config never reached a PUT.
        assertFalse(stub.clients.containsKey(""));
        assertTrue(ServerSecurityManager.isRecognizedServer(stub.serverId));

        // The server knows the client's token now, and accepts it without a new registration.
        SyncServerStub.Client registered = stub.clients.get("a");
        // A GET with a known id and a matching token, and no X-DSF-FORCE-RECONFIGURE, gets 202 and
        // the key but no config id. A new PUT would store a new Client, which assertSame would
        // catch.
        configurator.doConfigure();
        assertSame(registered, stub.clients.get("a"));
    }

    @Test
    public void retriesWhileTheServerStartsAndFollowsItsRedirect() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        HttpServer front = front(exchange -> {
            // Request 0 gets 503, and every later one gets 303 to the stub's /ClientConfig, so the
            // configurator has to retry and then follow the redirect.
            if (requests.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                exchange.getResponseHeaders().set("Location", stubUrl + "/ClientConfig");
                exchange.sendResponseHeaders(303, -1);
            }
        });
        configurator(Collections.singleton(config("redirected")), "http://localhost:" + front.getAddress().getPort())
                .doConfigure();
        front.stop(0);

        // Only requests to the front are counted: one 503 plus one 303 gives 2, and what follows
        // the redirect goes to the stub.
        assertEquals(2, requests.get());
        assertTrue(stub.clients.get("redirected").ready);
    }

    @Test
    public void stopsOnAnIncompatibleServerAndShowsWhy() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer front = front(exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(406, -1);
        });
        CompletableFuture<Throwable> uncaught = new CompletableFuture<>();
        // The default handler is JVM-wide, so it catches the exception on whatever thread it is
        // thrown; the finally restores the old one for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.complete(e));
        try {
            configurator(Collections.singleton(config("incompatible")), "http://localhost:" + front.getAddress().getPort())
                    .doConfigure();
            // get fails the test with a TimeoutException if nothing is thrown within 5 seconds.
            assertTrue(uncaught.get(5, TimeUnit.SECONDS) instanceof SynchronizationServiceRuntimeException);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            front.stop(0);
        }

        // One request shows the 406 was not retried.
        assertEquals(1, requests.get());
        assertFalse(stub.clients.containsKey("incompatible"));
    }

    @Test
    public void passesOverADeadServerToALiveOne() throws IOException {
        int deadPort;
        // The socket takes a free port and is closed at once, so nothing listens there and
        // connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        configurator(Collections.singleton(config("beside-dead")), "http://localhost:" + deadPort, stubUrl)
                .doConfigure();

        assertTrue(stub.clients.get("beside-dead").ready);
    }
}
