/*
 * One chat-list row filled from JSON by field name. last_msg and unseen have setters, so a row can
 * change in place without reloading the list.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * One row of the chat list.
 */
public class Chat implements Serializable {

    /**
     * Also the id of the other user of the chat.
     */
    private int id;
    private String name;
    /**
     * Text of the latest message, replaced through setLast_msg.
     */
    private String last_msg;
    /**
     * Count of messages the caller has not read yet.
     */
    private int unseen;
    private String pic_url;

    public int getId() {
        return id;
    }

    public String getLast_msg() {
        return last_msg;
    }

    public String getName() {
        return name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getUnseen() {
        return unseen;
    }

    public void setLast_msg(String last_msg) {
        this.last_msg = last_msg;
    }

    public void setUnseen(int unseen) {
        this.unseen = unseen;
    }
}
