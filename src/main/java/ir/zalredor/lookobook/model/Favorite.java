package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * A user who marked a book as a favourite.
 */
public class Favorite implements Serializable {

    private int id;
    private String name;
    private String username;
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
}
