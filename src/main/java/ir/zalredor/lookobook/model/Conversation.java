/*
 * Parsed once from the reply for one chat. getChat hands out the field itself, not a copy, so
 * messages added to the returned list are added to this object too.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * The messages of one chat with both users' details.
 */
public class Conversation implements Serializable {

    /**
     * Newest first; the adapter inserts sent messages at index 0 of this list.
     */
    private List<Message> chat;
    /**
     * The other user of the chat.
     */
    private UserInfo user_info;
    /**
     * The caller; only pic_url is read.
     */
    private UserInfo my_info;

    public List<Message> getChat() {
        return chat;
    }

    public UserInfo getMy_info() {
        return my_info;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    /**
     * A user of the conversation, under the keys user_info and my_info.
     */
    public static class UserInfo implements Serializable {

        /**
         * Display name of this participant.
         */
        private String name;
        private String pic_url;
        private int fk_user;

        public int getFk_user() {
            return fk_user;
        }

        public String getName() {
            return name;
        }

        public String getPic_url() {
            return pic_url;
        }
    }
}
