/*
 * Read-only holder whose fields are filled from the reply by name; nothing in it changes after
 * parsing.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Message from the admins, delivered inside InitInfo.admin_msg. The id tells an already
 * shown message apart from a new one.
 */
public class AdminMessage implements Serializable {

    private int id;
    private String title;
    private String text;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
