/*
 * A pending friend request, read-only after parsing. Keep the two ids apart: approving takes id,
 * while user_id identifies the sender.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class FriendRequest implements Serializable {

    /**
     * The request's id, used to approve it.
     */
    private int id;
    /**
     * The id of the user who sent the request.
     */
    private int user_id;
    private String name;
    private String username;
    private String pic_url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }
}
