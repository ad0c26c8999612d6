/*
 * Holds the three parts of a client's answer as plain bean properties with no checks, so any of
 * them may be null. The error part is the string form RemoteExceptionMessage makes of a Throwable,
 * so no exception class needs to be loaded to read it.
 */
package com.melnenix.sync.common.msg;

import com.melnenix.sync.common.SyncStatus;

/**
 * The client's answer to a synchronization request: its status, a description, and the error if one occurred.
 */
public class SynchronizationResultMessage {

    private String messageBody;
    private SyncStatus syncStatusCode;
    private RemoteExceptionMessage exceptionMessage;

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public SyncStatus getSyncStatusCode() {
        return syncStatusCode;
    }

    public void setSyncStatusCode(SyncStatus syncStatusCode) {
        this.syncStatusCode = syncStatusCode;
    }

    public RemoteExceptionMessage getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(RemoteExceptionMessage exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
