/*
 * A book filled by field name from the server's JSON; a key missing from the reply leaves an
 * object field null and an int field 0. Everything is read-only except is_fav and no_favs, whose
 * setters let the favourite state change in place without reloading the book.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * A book as the server sends it. Serializable because it travels in Bundles and inside
 * Profile, and it is also stored as Gson JSON for the offline library.
 */
public class Book implements Serializable {

    private int id;
    private String title;
    private String author;
    /**
     * Null or empty for a book that is not a translation.
     */
    private String translator;
    private String pub_name;
    /**
     * Kept as text; a numeric JSON value is read as its digits.
     */
    private String year;
    private int pages_no;
    /**
     * In toman; 0 or less hides the price row.
     */
    private int price;
    /**
     * Parsed from a JSON number, with any fraction kept.
     */
    private float rate;
    /**
     * Count of favourites; it has a setter, like is_fav, so both can be updated in place.
     */
    private int no_favs;
    /**
     * 1 when the caller has marked the book as a favourite, else 0.
     */
    private int is_fav;
    private String cover_pic;
    /**
     * Address of the EPUB file; its last path segment names the downloaded copy.
     */
    private String url;
    private String intro;
    /**
     * Null when the reply has no genres key, since Gson leaves absent fields unset; reviews below
     * behaves the same way.
     */
    private List<Genre> genres;
    private List<Review> reviews;
    /**
     * The caller's own review, or null when there is none.
     */
    private Review user_review;

    public String getAuthor() {
        return author;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public List<Genre> getGenres() {
        return genres;
    }

    public int getId() {
        return id;
    }

    public String getIntro() {
        return intro;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public int getNo_favs() {
        return no_favs;
    }

    public int getPages_no() {
        return pages_no;
    }

    public int getPrice() {
        return price;
    }

    public String getPub_name() {
        return pub_name;
    }

    public float getRate() {
        return rate;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public String getTitle() {
        return title;
    }

    public String getTranslator() {
        return translator;
    }

    public String getUrl() {
        return url;
    }

    public Review getUser_review() {
        return user_review;
    }

    public String getYear() {
        return year;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    public void setNo_favs(int no_favs) {
        this.no_favs = no_favs;
    }
}
