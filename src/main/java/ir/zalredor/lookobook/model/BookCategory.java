/*
 * A named group of books as the server sends it, read through getters only; books is null when the
 * reply has no such key.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class BookCategory implements Serializable {

    private int id;
    private String name;
    private List<Book> books;

    public List<Book> getBooks() {
        return books;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
