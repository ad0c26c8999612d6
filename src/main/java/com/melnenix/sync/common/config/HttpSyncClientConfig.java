package com.melnenix.sync.common.config;

/**
 * The registration of a synchronization client with its server: who the client is and where it listens.
 */
public class HttpSyncClientConfig {

    private String clientId;
    private String clientNodeId;
    private String applicationName;
    private String applicationVersion;
    private int port;
    private String clientAddress;

    /**
     * @return true if the configuration holds what the server needs to register the client: a client id,
     * an application name and version, and a port.
     */
    public boolean validate() {
        return !isEmpty(clientId) && !isEmpty(applicationName) && !isEmpty(applicationVersion) && port > 0;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientNodeId() {
        return clientNodeId;
    }

    public void setClientNodeId(String clientNodeId) {
        this.clientNodeId = clientNodeId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the address the server reaches the client at, or null when the server should use the
     * address the client's requests come from.
     */
    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }
}
