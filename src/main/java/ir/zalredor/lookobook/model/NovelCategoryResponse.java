/*
 * Pairs a list of novel categories with a list of genres. The getNovelCategory and
 * setNovelCategory pair reads and writes the field named cats.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class NovelCategoryResponse implements Serializable {
    private List<NovelCategory> cats;
    private List<Genre> genres;

    public List<Genre> getGenres() {
        return genres;
    }

    public List<NovelCategory> getNovelCategory() {
        return cats;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    public void setNovelCategory(List<NovelCategory> cats) {
        this.cats = cats;
    }
}
