/*
 * Sends messages through each serializer in SERIALIZERS by way of an in-memory buffer, without
 * telling deserialize the class. A cast checks the class that comes back, and the contents are
 * checked field by field, since DtoMessage, HttpSyncClientConfig and RemoteExceptionMessage define
 * no equals.
 */
package org.example;

import static org.junit.Assert.assertEquals;

import com.melnenix.msgbus.JsonMessageSerializer;
import com.melnenix.msgbus.XStreamMessageSerializer;
import com.melnenix.msgbus.intf.MessageSerializer;
import com.melnenix.sync.common.SyncStatus;
import com.melnenix.sync.common.config.HttpSyncClientConfig;
import com.melnenix.sync.common.msg.ConfigMessage;
import com.melnenix.sync.common.msg.DtoMessage;
import com.melnenix.sync.common.msg.RemoteExceptionMessage;
import com.melnenix.sync.common.msg.SynchronizationResultMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Each serializer brings back the messages the client sends and receives, without being told their classes.
 */
public class MessageSerializerTest {

    /** A DTO class of the application's own. */
    public static class Order {
        /**
         * There are no accessors, so the assertions read the fields directly, and the DTO has to
         * come back as an Order for the casts to pass.
         */
        String item;
        int quantity;
    }

    /**
     * Each test loops over both, so the first failure ends the test, and the assertion message
     * does not say which serializer it was.
     */
    private static final MessageSerializer[] SERIALIZERS = {new JsonMessageSerializer(), new XStreamMessageSerializer()};

    private static Object roundTrip(MessageSerializer serializer, Object message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(message, out);
        // deserialize gets only the bytes, so the message's class must travel in them.
        return serializer.deserialize(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void configMessageKeepsTheClientConfig() throws IOException {
        HttpSyncClientConfig config = new HttpSyncClientConfig();
        config.setClientId("client");
        // Only the id and port are set, and the other strings stay null, so the round trip must
        // carry a config that validate() would reject.
        config.setPort(8080);
        ConfigMessage msg = new ConfigMessage();
        msg.setMessageBody(config);

        for (MessageSerializer serializer : SERIALIZERS) {
            HttpSyncClientConfig back = ((ConfigMessage) roundTrip(serializer, msg)).getMessageBody();
            assertEquals("client", back.getClientId());
            assertEquals(8080, back.getPort());
        }
    }

    @Test
    public void dtoMessageKeepsTheApplicationsDto() throws IOException {
        Order order = new Order();
        order.item = "book";
        order.quantity = 2;
        DtoMessage<Order> msg = new DtoMessage<>();
        msg.setId("42");
        msg.setDTO(order);

        for (MessageSerializer serializer : SERIALIZERS) {
            // DtoMessage's type parameter is erased, so the DTO comes back as Object, and the
            // Order cast checks that the serializer restored the class by itself.
            DtoMessage<?> back = (DtoMessage<?>) roundTrip(serializer, msg);
            assertEquals("42", back.getId());
            assertEquals("book", ((Order) back.getDTO()).item);
            assertEquals(2, ((Order) back.getDTO()).quantity);
        }
    }

    @Test
    public void resultMessageKeepsStatusAndException() throws IOException {
        SynchronizationResultMessage msg = new SynchronizationResultMessage();
        msg.setMessageBody("Synchronization failed.");
        msg.setSyncStatusCode(SyncStatus.FAILED);
        // RemoteExceptionMessage keeps only the class name and the message as strings, so those
        // come back: IllegalStateException's name and "no store".
        msg.setExceptionMessage(new RemoteExceptionMessage(new IllegalStateException("no store")));

        for (MessageSerializer serializer : SERIALIZERS) {
            SynchronizationResultMessage back = (SynchronizationResultMessage) roundTrip(serializer, msg);
            assertEquals("Synchronization failed.", back.getMessageBody());
            assertEquals(SyncStatus.FAILED, back.getSyncStatusCode());
            assertEquals(IllegalStateException.class.getName(), back.getExceptionMessage().getExceptionClassName());
            assertEquals("no store", back.getExceptionMessage().getMessage());
        }
    }
}
