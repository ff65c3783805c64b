/*
 * Serializable holder of a single picture string, read through its getter.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Photo implements Serializable {

    private String pic;

    public String getPic() {
        return pic;
    }
}
