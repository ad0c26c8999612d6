package com.melnenix.msgbus.security;

/**
 * Thrown when a message's signature is missing or does not match its sender's key.
 */
public class SignatureVerificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignatureVerificationException(String message) {
        super(message);
    }

    public SignatureVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
