/*
 * Holds one user row for a people list: id, display name, username, picture location and the
 * caller's friendship status. It is serializable so it can travel between screens. Every field has
 * a plain getter and setter, and nothing is checked on the way in.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * A user in a list of people; Favorite, Follower and Like rows are copied into it.
 */
public class People implements Serializable {

    private int id;
    private String name;
    private String username;
    /**
     * Kept as the server sends it. Nothing here loads or validates it, and it stays null when
     * unset.
     */
    private String pic_url;
    /**
     * Friendship with the caller: 0 none, 1 request sent, 2 friends.
     */
    private int status;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
