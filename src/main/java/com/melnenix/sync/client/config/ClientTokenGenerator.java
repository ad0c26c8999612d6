package com.melnenix.sync.client.config;

import java.util.UUID;

/**
 * This class generates a random token once per class loader and consistently returns that same token.
 * The token is sent to the synchronization server along with the client's configuration requests.
 */
public class ClientTokenGenerator {

    final static String TOKEN = UUID.randomUUID().toString();

    public static String getToken() {

        return TOKEN;
    }

}
