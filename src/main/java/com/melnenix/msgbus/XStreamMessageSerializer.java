/*
 * Writes a message as UTF-8 XML and reads it back through one XStream instance. The permission
 * added in the constructor lets fromXML build any class. The writer is flushed but not closed, so
 * the caller's stream stays open.
 */
package com.melnenix.msgbus;

import com.melnenix.msgbus.intf.MessageSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Serializes messages as XStream's XML, in UTF-8.  It reads any class, so that the application's own data
 * transfer objects can be carried.
 */
public class XStreamMessageSerializer implements MessageSerializer {

    private final XStream xstream = new XStream();

    public XStreamMessageSerializer() {
        xstream.addPermission(AnyTypePermission.ANY);
    }

    @Override
    public void serialize(Object message, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        xstream.toXML(message, writer);
        // Flushing pushes the encoded characters out of the writer's buffer; closing the writer
        // would also close the caller's stream.
        writer.flush();
    }

    @Override
    public Object deserialize(InputStream in) throws IOException {
        try {
            return xstream.fromXML(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (XStreamException e) {
            // XStream's unchecked exception becomes an IOException, the only failure the interface
            // declares.
            throw new IOException("Could not read the message", e);
        }
    }
}
