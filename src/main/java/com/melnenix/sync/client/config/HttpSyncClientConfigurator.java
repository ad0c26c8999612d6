package com.melnenix.sync.client.config;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.http.HttpURLConnectionSecurityHandler;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.sync.client.security.ServerSecurityManager;
import com.melnenix.sync.common.SynchronizationServiceRuntimeException;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.util.VersionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles configuration of the
 * synchronization client so that it can be aware of its server and message
 * destinations when messages must be sent.
 */
public class HttpSyncClientConfigurator {

    private MessageSerializer serializer = new JsonMessageSerializer();
    /**
     * Wait in milliseconds between failed attempts.
     */
    private final long defaultWait = 5000l;
    /**
     * Milliseconds; setAsyncConfigureDelay takes seconds.
     */
    private long asyncConfigureDelay = 1000;
    private boolean isConfigured = false;
    /**
     * Read once when the instance is created; setSkipConfiguration can change it afterwards.
     */
    private boolean skipConfiguration = Boolean.valueOf(
            System.getProperty("melnenix.datasync.skip.client.config", "false"));

    private Set<HttpSyncClientConfig> configs;
    private Class<? extends EncodedKeySpec> keySpec = X509EncodedKeySpec.class;
    private String securityProvider = null;
    private boolean forceReconfigure = false;

    private Set<URI> syncServerUrls;

    private String configServlet = "ClientConfig";
    /**
     * -1 until all tasks of the current run are submitted.
     */
    private volatile long configSubmitTime = -1l;
    private boolean configureSynchronously = false;
    private boolean configureSingleThreaded = false;

    private boolean allowUntrustedSslConnections = false;

    private static final Logger LOG = LoggerFactory
            .getLogger(HttpSyncClientConfigurator.class);

    /**
     * Performs the configuration of the client against the server.
     */
    public void doConfigure() {

        // Reports the client as configured without contacting any server.
        if (skipConfiguration) {
            isConfigured = true;
            return;
        }

        // Reset before submitting so tasks from this run never see a submit time or configured
        // flag from an earlier run.
        configSubmitTime = -1;
        isConfigured = false;

        ExecutorService configurationExecutorService = getExecutorService();
        HttpURLConnectionSecurityHandler secHandler = new HttpURLConnectionSecurityHandler(allowUntrustedSslConnections);

        for (HttpSyncClientConfig config : configs) {

            configurationExecutorService.execute(new ConfigurationTask(config, secHandler));
        }

        // Lets queued tasks run to completion but accepts no new ones; isTerminated can only
        // become true after shutdown.
        configurationExecutorService.shutdown();
        // Set only after every task is queued, so the async delay is measured from the end of
        // submission; task threads read it, hence the volatile field.
        configSubmitTime = System.currentTimeMillis();

        if (isConfigureSynchronously()) {

            // Waits in 60 second slices until every task has ended; an interrupt stops waiting,
            // and the run is still marked configured.
            while (!configurationExecutorService.isTerminated()) {

                try {

                    configurationExecutorService.awaitTermination(60, TimeUnit.SECONDS);

                } catch (InterruptedException e) {

                    LOG.warn("Interrupted while awaiting shutdown", e);
                    break;
                }
            }
        }

        // In async mode this releases tasks waiting in their polling loop; in sync mode it is
        // reached only after all tasks end or the wait is interrupted.
        isConfigured = true;
    }

    /**
     * Same as doConfigure; whether tasks wait or not is chosen by configureSynchronously.
     */
    @Deprecated
    public void doConfigureAsynchronously() {

        doConfigure();
    }

    private class ConfigurationTask implements Runnable {

        private final HttpSyncClientConfig config;
        private final HttpURLConnectionSecurityHandler secHandler;

        public ConfigurationTask(HttpSyncClientConfig config, HttpURLConnectionSecurityHandler secHandler) {

            this.config = config;
            this.secHandler = secHandler;
        }

        @Override
        public void run() {

            // An invalid config is logged and skipped; other configs still run in their own tasks.
            if (!config.validate()) {
                LOG.error("Skipping invalid configuration.  Please check your synchronization client configuration.");
                return;
            }

            boolean configured = false;
            boolean isRedirect = false;

            Set<URI> configUrls = null;

            try {

                configUrls = getConfigURLs();

            } catch (URISyntaxException e1) {

                StringBuilder sb = new StringBuilder("Base URLs:");
                for (URI url : getSyncServerUrls()) {

                    sb.append("[").append(url.toString()).append("]");
                }

                LOG.error("Bad sync server URL in configuration.  Skipping config for client ["
                                + config.getClientId() + "] - " + sb.toString(),
                        e1);
                return;
            }

            if (!isConfigureSynchronously()) {

                // Polls every 500 ms until doConfigure marks the run as configured after all tasks
                // are queued, so that configSubmitTime holds the submission time before it is used
                // below.
                while (!isConfigured) {

                    try {

                        Thread.sleep(500l);

                    } catch (InterruptedException e) {

                        LOG.warn("Interrupted while sleeping.  Will configure now.", e);
                        break;
                    }
                }

                // Async tasks only start once doConfigure has set isConfigured, then wait out
                // whatever is left of asyncConfigureDelay counted from configSubmitTime. With a
                // 1000 ms delay, 300 ms already gone gives a 700 ms sleep; 1500 ms gone gives
                // max(min(1000, -500), 0) = 0, so no sleep.
                long timeSinceConfigurationSubmission = System.currentTimeMillis() - configSubmitTime;
                long timeToWait = Math.max(Math.min(getAsyncConfigureDelay(), getAsyncConfigureDelay()
                        - timeSinceConfigurationSubmission), 0);

                if (timeToWait != 0) {

                    try {

                        Thread.sleep(timeToWait);

                    } catch (InterruptedException e) {

                        LOG.warn("Interrupted while sleeping.  Will configure now.", e);
                    }
                }
            }

            Iterator<URI> configUrlItt = configUrls.iterator();
            URL configUrl = null;

            // Retries without limit until a 202 on GET or a 200 on PUT; only a 406, an unchecked
            // error, or a config with no URLs ends the task otherwise.
            while (!configured) {

                HttpURLConnection serverConn = null;

                try {

                    // Cycles through the config URLs, restarting at the first once all have been
                    // tried. configUrls must hold at least one URI, or next() throws
                    // NoSuchElementException and the task ends.
                    if (!configUrlItt.hasNext()) configUrlItt = configUrls.iterator();

                    // After a 303 the Location URL is tried next instead of advancing the
                    // iterator; the flag is cleared so only one attempt uses it.
                    if (!isRedirect) configUrl = configUrlItt.next().toURL();
                    else isRedirect = false;

                    serverConn = secHandler.getConnection(configUrl);
                    // Redirects are handled by the 303 case so the request is repeated with all
                    // the headers below.
                    serverConn.setInstanceFollowRedirects(false);
                    serverConn.setRequestMethod("GET");
                    serverConn.setRequestProperty("X-DSF-APPLICATION-NAME",
                            config.getApplicationName());
                    serverConn.setRequestProperty("X-DSF-APPLICATION-VERSION",
                            config.getApplicationVersion());
                    serverConn.setRequestProperty("X-DSF-CLIENT-VERSION",
                            getClientVersion());
                    serverConn.setRequestProperty("X-DSF-CLIENT-ID",
                            config.getClientId());
                    serverConn.setRequestProperty("X-DSF-CLIENT-NODE-ID",
                            config.getClientNodeId());
                    serverConn.setRequestProperty("X-DSF-CLIENT-PORT", ""
                            + config.getPort());
                    serverConn.setRequestProperty("X-DSF-CLIENT-TOKEN",
                            ClientTokenGenerator.getToken());
                    // A missing address is sent as the literal text "null".
                    serverConn.setRequestProperty("X-DSF-CLIENT-ADDRESS",
                            (config.getClientAddress() == null ? "null"
                                    : config.getClientAddress()));

                    if (forceReconfigure) {
                        serverConn.setRequestProperty(
                                "X-DSF-FORCE-RECONFIGURE",
                                "true");
                    }

                    int responseCode = serverConn.getResponseCode();
                    String configId = serverConn.getHeaderField("X-DSF-CONFIG-ID");

                    // 200 means the server wants this client's configuration and falls through to
                    // the PUT; 202 means it already has it.
                    switch (responseCode) {

                        case 200:

                            break;

                        case 202:

                            configured = true;
                            readPublicKey(serverConn);
                            wakeServerAfterConfigure(secHandler, configUrl, config.getClientId());
                            break;

                        case 503:

                            LOG.debug("The server at ["
                                    + configUrl
                                    + "] is still starting.  Will Retry.");
                            // Moves straight to the next URL without the retry wait.
                            continue;

                        case 303:

                            String newLocation = serverConn
                                    .getHeaderField("Location");
                            LOG.debug("The server at [" + configUrl
                                    + "] is redirecting us to " + newLocation);

                            configUrl = new URL(newLocation);
                            isRedirect = true;
                            continue;

                        case 406:

                            // Unchecked and not an IOException, so it leaves the retry loop and
                            // ends this task.
                            throw new SynchronizationServiceRuntimeException(
                                    "Client/server incompatibility detected: ["
                                            + configUrl + "]: "
                                            + serverConn.getResponseMessage());

                        default:

                            LOG.warn("Unhandled response code returned from server ["
                                    + configUrl
                                    + "]: "
                                    + responseCode
                                    + ". Will retry.");
                            doWait();
                            continue;
                    }

                    // Leaves the loop via the while test, skipping the PUT.
                    if (configured) {

                        // If we received an Accepted response, all further processing should be skipped.
                        continue;
                    }

                    ConfigMessage cMsg = new ConfigMessage();
                    cMsg.setMessageBody(config);

                    // The PUT goes to the same URL as the GET and echoes back the config id the
                    // GET returned.
                    serverConn = secHandler.getConnection(configUrl);
                    serverConn.setRequestMethod("PUT");
                    serverConn.setDoInput(true);
                    serverConn.setDoOutput(true);
                    serverConn.setRequestProperty("X-DSF-CONFIG-ID", configId);
                    serverConn
                            .setRequestProperty("X-DSF-CLIENT-TOKEN",
                                    ClientTokenGenerator.getToken());

                    if (forceReconfigure) {
                        serverConn.setRequestProperty(
                                "X-DSF-FORCE-RECONFIGURE",
                                "true");
                    }

                    OutputStream out = null;
                    try {

                        out = serverConn.getOutputStream();
                        serializer.serialize(cMsg, out);

                    } finally {

                        if (out != null) {

                            out.flush();
                            out.close();
                        }
                    }

                    responseCode = serverConn.getResponseCode();

                    switch (responseCode) {

                        case 200:

                            configured = true;
                            readPublicKey(serverConn);

                            wakeServerAfterConfigure(secHandler, configUrl, config.getClientId());
                            break;

                        default:

                            LOG.warn("Error while sending configuration information to the server ["
                                    + configUrl
                                    + "]: Response code: "
                                    + responseCode
                                    + "  Message: "
                                    + serverConn.getResponseMessage());
                            doWait();
                            break;

                    }

                } catch (IOException e) {

                    LOG.error("IOException while communicating with server at ["
                                    + (configUrl != null ? configUrl
                                    .toString() : "Unknown")
                                    + "].  Will retry.",
                            LOG.isDebugEnabled() ? e : null);

                    // Waits only once the current pass over the URLs is exhausted, so a failing
                    // server hands over to the next one at once.
                    if (!configUrlItt.hasNext()) doWait();

                } finally {

                    if (serverConn != null) {

                        serverConn.disconnect();
                    }
                }
            }
        }

        /**
         * Sleeps defaultWait (5000 ms) between retries; an interrupt just ends the sleep early.
         */
        private void doWait() {
            try {
                Thread.sleep(defaultWait);
            } catch (InterruptedException e1) {
            }
        }
    }

    /**
     * Sends a POST marked as a wake request for the client id; only the request is sent, and any
     * failure is logged without undoing the configured state.
     */
    private void wakeServerAfterConfigure(HttpURLConnectionSecurityHandler secHandler, URL configUrl, String clientId) {

        HttpURLConnection serverConn = null;
        try {

            serverConn = secHandler.getConnection(configUrl);
            serverConn.setRequestMethod("POST");
            serverConn.setRequestProperty("X-DSF-CLIENT-ID", clientId);
            serverConn.setRequestProperty("X-DSF-WAKE-SENDER", "true");
            // Reading the response code is what actually sends the request.
            serverConn.getResponseCode();

        } catch (IOException ioe) {

            LOG.error("Error while waking up server" + (configUrl != null ? " [" + configUrl + "]" : ""), ioe);

        } finally {

            if (serverConn != null) {

                serverConn.disconnect();
            }
        }
    }

    /**
     * Reads the server's public key from the response body and registers it for the server id
     * sent in the response headers.  Nothing is read if the key algorithm or server id header is missing.
     *
     * @param conn
     *            the connection to read the key from.
     */
    private void readPublicKey(HttpURLConnection conn) {

        String keyAlgorithm = conn.getHeaderField("X-DSF-MESSAGE-KEY-ALGORITHM");
        String serverId = conn.getHeaderField("X-DSF-SERVER-ID");

        // A response without both headers registers no key.
        if (keyAlgorithm == null || serverId == null) {
            return;
        }

        try {

            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {

                in = conn.getInputStream();
                int i = -1;
                // Reads the whole body; those bytes are the encoded key.
                while ((i = in.read()) != -1) {
                    out.write(i);
                }
                out.close();
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            // The key spec class must have a public constructor taking the encoded bytes, as
            // X509EncodedKeySpec does.
            Constructor<? extends EncodedKeySpec> constructor = keySpec
                    .getConstructor(byte[].class);

            KeySpec spec = constructor.newInstance(out
                    .toByteArray());

            KeyFactory factory = getKeyFactory(keyAlgorithm);

            PublicKey pubKey = factory.generatePublic(spec);

            ServerSecurityManager.setKey(serverId, pubKey);
        } catch (Exception e) {
            LOG.error(
                    "Could not read public key from "
                            + conn.getURL().toString(), e);
        }
    }

    /**
     * This method instantiates a key factory based on the set key algorithm and
     * security provider.  If a security provider has not been set,
     * then the JVM's default lookup is used and the name of the provider found
     * is remembered for later calls.
     *
     * @param keyAlgorithm
     *            the algorithm used to determine the instantiation of the key
     *            factory.
     * @return a new instance of the key factory.
     * @throws NoSuchAlgorithmException
     *             thrown if an appropriate algorithm could not be found for the
     *             specified key algorithm.
     * @throws NoSuchProviderException
     *             throw if the security provider cannot be found.
     */
    private KeyFactory getKeyFactory(String keyAlgorithm)
            throws NoSuchAlgorithmException, NoSuchProviderException {

        String provider = getSecurityProvider();
        KeyFactory f = null;

        if (provider == null) {
            f = KeyFactory.getInstance(keyAlgorithm);
            // The provider found by the first lookup is remembered, so later lookups ask that
            // provider by name.
            setSecurityProvider(f.getProvider().getName());
        } else {
            f = KeyFactory.getInstance(keyAlgorithm, provider);
        }

        return f;
    }

    /**
     * This method returns the state of client configuration. This is useful to,
     * for example, track when the client is available for communication with
     * its server, and when it is not.
     *
     * @return true if the client believes it has been configured for use and ready
     * to communicate, and false otherwise.
     */
    public boolean isConfigured() {
        return isConfigured;
    }

    /**
     * A simple accessor method that returns the current version of this client.
     */
    public String getClientVersion() throws IOException {

        return VersionHelper.getVersion(this);
    }

    /**
     * Sets the client's configuration.
     *
     * @param configs A set of HttpSyncClientConfig objects that define client registrations.
     */
    public void setConfiguration(Set<HttpSyncClientConfig> configs) {
        this.configs = configs;
    }

    /**
     * Sets the serializer used to serialize messages before transmitting them to the server.
     *
     * @param serializer The message serializer that will be used to serialize messages before transmission to the
     *                   server.
     */
    public void setSerializer(MessageSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Sets the encoded key specification used to specify the implementation for handling the key information.
     *
     * @param spec The encoded key specification that will be used to generate public keys.
     */
    public void setKeySpec(Class<? extends EncodedKeySpec> spec) {
        this.keySpec = spec;
    }

    /**
     * Sets the security provider used to encode/decode public keys.
     *
     * @param provider The name of the security provider that the JVM will use to encode/decode public keys.
     */
    public void setSecurityProvider(String provider) {
        this.securityProvider = provider;
    }

    public String getSecurityProvider() {
        return securityProvider;
    }

    /**
     * Sets whether or not the client should skip configuration with its server.
     *
     * @param skip
     *            a boolean which if true, indicates that the client should not
     *            communicate its configuration to the server.
     */
    public void setSkipConfiguration(boolean skip) {
        skipConfiguration = skip;
    }

    /**
     * This property signals to the server that the client's configuration details should be reloaded.
     */
    public void setForceReconfigure(boolean doForce) {
        forceReconfigure = doForce;
    }

    public long getAsyncConfigureDelay() {
        return asyncConfigureDelay;
    }

    /**
     * Specifies the delay, in seconds, that asynchronous configuration waits after the configuration tasks
     * have been submitted before contacting the server.
     *
     * @param asyncConfigureDelay The delay in seconds; it is stored in milliseconds.
     */
    public void setAsyncConfigureDelay(long asyncConfigureDelay) {
        // Takes seconds and stores milliseconds: 3 becomes 3000. The field's default is already
        // 1000 ms.
        this.asyncConfigureDelay = asyncConfigureDelay * 1000;
    }

    public Set<URI> getSyncServerUrls() {

        return syncServerUrls;
    }

    public void setSyncServerUrls(Set<URI> urls) {

        this.syncServerUrls = urls;
    }

    /**
     * Parses the sync server url to produce a collection of URIs from it that will be used to send configuration
     * information to the server.
     *
     * @return A set of URIs that can be used to communicate configuration information to the server.
     *
     * @throws URISyntaxException thrown if the url provided to this class was invalid.
     */
    public Set<URI> getConfigURLs() throws URISyntaxException {

        // A HashSet, so the order servers are tried in is not defined and duplicate URLs collapse.
        Set<URI> configUrls = new HashSet<URI>();

        // A null URL set is replaced with an empty one, giving an empty result.
        if (syncServerUrls == null) syncServerUrls = new HashSet<URI>();

        for (URI url : syncServerUrls) {

            String baseUrl = url.toString();
            baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

            configUrls.add(new URI(baseUrl + configServlet));
        }

        return configUrls;
    }

    /**
     * Sets the name of the server's servlet that handles client configuration.  The default name is ClientConfig.
     */
    public void setConfigServletName(String configServlet) {
        this.configServlet = configServlet;
    }

    public String getConfigServletName() {
        return configServlet;
    }

    public boolean isConfigureSynchronously() {
        return configureSynchronously;
    }

    public void setConfigureSynchronously(boolean configureSynchronously) {
        this.configureSynchronously = configureSynchronously;
    }

    public boolean isConfigureSingleThreaded() {
        return configureSingleThreaded;
    }

    public void setConfigureSingleThreaded(boolean configureSingleThreaded) {
        this.configureSingleThreaded = configureSingleThreaded;
    }

    public boolean isAllowUntrustedSslConnections() {
        return allowUntrustedSslConnections;
    }

    public void setAllowUntrustedSslConnections(boolean allowUntrustedSslConnections) {
        this.allowUntrustedSslConnections = allowUntrustedSslConnections;
    }

    private ExecutorService getExecutorService() {

        // One thread runs the configs one after another; otherwise up to 10 run at once. Extra
        // tasks wait in the unbounded queue.
        int threads = isConfigureSingleThreaded() ? 1 : 10;
        // Core and maximum size are equal, so the 5 second keep-alive does not retire threads.
        return new ThreadPoolExecutor(threads, threads, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

            private final AtomicLong id = new AtomicLong(0);

            @Override
            public Thread newThread(Runnable r) {

                Thread t = new Thread(r);
                // Threads are numbered from 0 within each pool.
                t.setName("Client Configurator Thread " + Long.toString(id.getAndIncrement()));

                return t;
            }
        });
    }
}
