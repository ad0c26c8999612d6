package com.melnenix.sync.common.msg;

/**
 * An exception as the remote side sees it: its class name and message, as strings.
 */
public class RemoteExceptionMessage {

    private String exceptionClassName;
    private String message;

    private RemoteExceptionMessage() {}

    public RemoteExceptionMessage(Throwable t) {
        this.exceptionClassName = t.getClass().getName();
        this.message = t.getMessage();
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getMessage() {
        return message;
    }
}
