package com.melnenix.sync.common;

/**
 * Thrown when a synchronization message could not be handled.
 */
public class SynchronizationHandlingException extends Exception {

    private static final long serialVersionUID = 1L;
}
