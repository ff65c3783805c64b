/*
 * Id and display text of a genre, filled from JSON and never changed.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Genre implements Serializable {

    private int id;
    private String text;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
