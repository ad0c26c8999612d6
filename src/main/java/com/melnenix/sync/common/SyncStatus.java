package com.melnenix.sync.common;

/**
 * The status of a synchronization request, as the client reports it back to the server.
 */
public enum SyncStatus {
    PENDING, SYNCED, FAILED, REJECTED, WRONG_CLIENT
}
