/*
 * Built in code for the drawer menu rather than parsed. The three-argument constructor leaves the
 * dot off, and setIndicator is the only way to change an item after it is created, so the dot can
 * be switched without rebuilding the list.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * An item of the navigation drawer; in memory only.
 */
public class DrawerLayoutItem implements Serializable {

    /**
     * A view id (R.id.drawer_btn_*) that tells which item was tapped.
     */
    private int id;
    /**
     * A string resource holding the icon glyph (R.string.mi_*).
     */
    private int icon;
    /**
     * Text that is already resolved, unlike icon, which is a resource id.
     */
    private String title;
    /**
     * Shows a dot beside the title, e.g. for unseen support replies.
     */
    private boolean indicator;

    /**
     * An item that starts without the dot.
     */
    public DrawerLayoutItem(int id, int icon, String title) {
        this(id, icon, title, false);
    }

    public DrawerLayoutItem(int id, int icon, String title, boolean indicator) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.indicator = indicator;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isIndicator() {
        return indicator;
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }
}
