/*
 * A user in a post's likes list, read-only after parsing; status is sent with each row, so a row
 * can show the friendship without another lookup.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * A user who liked a post.
 */
public class Like implements Serializable {

    /**
     * The liking user's id; the class has no id of its own.
     */
    private int user_id;
    private String name;
    private String username;
    private String pic_url;
    /**
     * Friendship with the caller: 0 none, 1 request sent, 2 friends.
     */
    private int status;

    public String getName() {
        return name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getStatus() {
        return status;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }
}
