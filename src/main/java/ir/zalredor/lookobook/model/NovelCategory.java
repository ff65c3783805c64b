/*
 * Groups a list of novels under a category id and name. The list is stored and returned by
 * reference, so edits made through either side are shared.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class NovelCategory implements Serializable {

    private int id;
    private String name;
    private List<Novel> novels;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Novel> getNovels() {
        return novels;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }
}
