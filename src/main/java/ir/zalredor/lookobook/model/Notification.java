/*
 * One notification, read-only after parsing. What id means depends on type, as the field comment
 * below gives it, while who_id and who_name name a user.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Notification implements Serializable {

    /**
     * 1, 2, 3, 4 and 7 are about a post (id is the post), 6 about a user.
     */
    private int type;
    private int id;
    private int who_id;
    private String who_name;
    private String text;
    private String time;
    private String sample_text;
    private String pic;

    public int getId() {
        return id;
    }

    public String getPic() {
        return pic;
    }

    public String getSample_text() {
        return sample_text;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getWho_id() {
        return who_id;
    }

    public String getWho_name() {
        return who_name;
    }
}
