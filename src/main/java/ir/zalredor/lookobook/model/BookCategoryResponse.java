/*
 * Reply holding the book categories and the full genre list. Both lists are set only by parsing,
 * and nothing here changes them.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class BookCategoryResponse implements Serializable {

    /**
     * The JSON key is cats, as in NovelCategoryResponse, though the accessor says bookCategory.
     */
    private List<BookCategory> cats;
    private List<Genre> genres;

    public List<BookCategory> getBookCategory() {
        return cats;
    }

    public List<Genre> getGenres() {
        return genres;
    }
}
