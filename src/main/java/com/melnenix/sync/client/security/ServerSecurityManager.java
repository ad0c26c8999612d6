/*
 * Keeps one shared, thread-safe map from server id to public key, where callers register, fetch or
 * check for a server's key.
 */
package com.melnenix.sync.client.security;

import java.security.PublicKey;
import java.util.concurrent.ConcurrentHashMap;

public class ServerSecurityManager {

	private static final ConcurrentHashMap<String, PublicKey> store = new ConcurrentHashMap<String, PublicKey>();
	
	private ServerSecurityManager() {}
	
	public static boolean isRecognizedServer(String serverId) {
		return store.containsKey(serverId);
	}
	
	public static void setKey(String serverId, PublicKey key) {
		// Replaces any earlier key for this id; a null id or key throws NullPointerException.
		store.put(serverId, key);
	}
	
	public static PublicKey getKey(String serverId) {
		// Returns null for an unregistered id.
		return store.get(serverId);
	}
	
}
