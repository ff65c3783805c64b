/*
 * Read-only record of one comment, filled from the reply by field name. The writer's user_id,
 * name, username and picture come with each comment, so a row can be drawn from this object alone.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Comment implements Serializable {

    private int comment_id;
    /**
     * 1 for a reply to another comment, 0 for a comment on the post.
     */
    private int is_reply;
    private String name;
    private String username;
    private String text;
    /**
     * Kept as the server's text; it is not parsed here.
     */
    private String timestamp;
    private String pic_url;
    private int user_id;

    public int getComment_id() {
        return comment_id;
    }

    public int getIs_reply() {
        return is_reply;
    }

    public String getName() {
        return name;
    }

    public String getPic_url() {
        return pic_url;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }
}
