/*
 * Read-only entry of a friend list, filled from JSON by field name and read through its getters
 * only.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Friend implements Serializable {

    private int id;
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

    public String getUsername() {
        return username;
    }
}
