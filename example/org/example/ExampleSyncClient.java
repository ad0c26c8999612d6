/*
 * The example of a web application that uses the DataSync client: Jetty hosts its servlet at /sync, and it
 * registers itself with the sync server, then prints each DTO the server sends.
 *
 * Usage: ExampleSyncClient <port> <sync-server-url>
 */
package org.example;

import com.melnenix.sync.client.config.HttpSyncClientConfigurator;
import com.melnenix.sync.client.servlet.HttpSyncClientServlet;
import com.melnenix.sync.common.config.HttpSyncClientConfig;

import java.net.URI;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ExampleSyncClient {

    /** The application's servlet: it prints each DTO it receives. */
    public static class PrintingSyncServlet extends HttpSyncClientServlet<Object> {

        private static final long serialVersionUID = 1L;

        @Override
        protected void sync(Object dto) {
            System.out.println("Synchronized: " + dto);
        }
    }

    /** Starts Jetty on the port with the servlet at /sync, sender validation on. */
    public static Server start(HttpSyncClientServlet<?> servlet, int port) throws Exception {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameter("sender-validation", "true");
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/sync");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The configurator that registers this client, listening on the port, with the sync server. */
    public static HttpSyncClientConfigurator configurator(int port, String syncServerUrl) {
        HttpSyncClientConfig config = new HttpSyncClientConfig();
        config.setClientId("example-client");
        config.setClientNodeId("node-1");
        config.setApplicationName("example");
        config.setApplicationVersion("1.0");
        config.setPort(port);
        config.setClientAddress("localhost");

        HttpSyncClientConfigurator configurator = new HttpSyncClientConfigurator();
        configurator.setConfiguration(Collections.singleton(config));
        configurator.setSyncServerUrls(Collections.singleton(URI.create(syncServerUrl)));
        configurator.setConfigureSynchronously(true);
        return configurator;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpSyncClientServlet<Object> servlet = new PrintingSyncServlet();
        HttpSyncClientConfigurator configurator = configurator(port, args[1]);
        servlet.setConfigurator(configurator);
        Server server = start(servlet, port);
        configurator.doConfigure();
        System.out.println("Example client configured; status page at http://localhost:" + port + "/sync");
        server.join();
    }
}
