/*
 * Either parsed from a Conversation reply or built in code through the three setters, which is how
 * a message made on the device can be added to the list.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * One message of a Conversation.
 */
public class Message implements Serializable {

    private String text;
    /**
     * 1 when the caller sent the message, 0 when it was received.
     */
    private int is_sender;
    /**
     * Text as sent; a message built in code stays null here until setCreated_at is called.
     */
    private String created_at;

    public String getCreated_at() {
        return created_at;
    }

    public int getIs_sender() {
        return is_sender;
    }

    public String getText() {
        return text;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setIs_sender(int is_sender) {
        this.is_sender = is_sender;
    }

    public void setText(String text) {
        this.text = text;
    }
}
