package com.melnenix.msgbus.intf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes messages to a stream and reads them back, without the reader knowing the message's class beforehand.
 */
public interface MessageSerializer {

    void serialize(Object message, OutputStream out) throws IOException;

    Object deserialize(InputStream in) throws IOException;
}
