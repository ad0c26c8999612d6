/*
 * Wraps one client configuration as a message body through a plain getter and setter pair.
 */
package com.melnenix.sync.common.msg;

import com.melnenix.sync.common.config.HttpSyncClientConfig;

/**
 * Carries a client's configuration to the server.
 */
public class ConfigMessage {

    private HttpSyncClientConfig messageBody;

    public HttpSyncClientConfig getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(HttpSyncClientConfig messageBody) {
        this.messageBody = messageBody;
    }
}
