package com.melnenix.sync.common;

/**
 * Thrown when the synchronization service cannot go on, such as on a client/server incompatibility.
 */
public class SynchronizationServiceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SynchronizationServiceRuntimeException(String message) {
        super(message);
    }

    public SynchronizationServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
