/*
 * Turns any message object into JSON on a stream and back, using one mapper for both directions.
 * The mapper writes the class name of each non-final value, so deserialize can rebuild the message
 * as its own class while asking only for Object. Neither call closes the caller's stream.
 */
package com.melnenix.msgbus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.melnenix.msgbus.intf.MessageSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializes messages as JSON, field by field, with the class names the reader needs to rebuild them.
 */
public class JsonMessageSerializer implements MessageSerializer {

    /**
     * Only fields, of any visibility, are detected, so getters and setters play no part. The two
     * disabled features leave closing the streams to the caller.
     */
    private final ObjectMapper mapper = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.NON_FINAL)
            .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
            .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
            .build();

    @Override
    public void serialize(Object message, OutputStream out) throws IOException {
        // Declaring the root as Object makes default typing record the message's class name, which
        // readValue with Object.class needs.
        mapper.writerFor(Object.class).writeValue(out, message);
    }

    @Override
    public Object deserialize(InputStream in) throws IOException {
        return mapper.readValue(in, Object.class);
    }
}
