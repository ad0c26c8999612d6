package com.melnenix.sync.common.msg;

/**
 * Carries a data transfer object from the server to a client, under an id that identifies the message.
 *
 * @param <T> the class of the data transfer object.
 */
public class DtoMessage<T> {

    private String id;
    private T dto;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public T getDTO() {
        return dto;
    }

    public void setDTO(T dto) {
        this.dto = dto;
    }
}
