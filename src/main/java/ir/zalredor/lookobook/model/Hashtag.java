/*
 * One hashtag word as received, read-only.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Hashtag implements Serializable {

    private String word;

    public String getWord() {
        return word;
    }
}
