/*
 * Holds one novel's record as a plain mutable bean: scalar details, counters and per-viewer flags,
 * plus lists of reviews, posts and genres and the viewer's own review. Every field is set and read
 * through a matching accessor pair with no checks or derived values, so whatever a caller stores
 * is exactly what it gets back. It implements Serializable, so a full Java serialization write
 * also needs the Review, Post and Genre objects it holds to be serializable.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape. Adding or removing a
 * field therefore makes older serialized copies fail to deserialize.
 */
public class Novel implements Serializable {

    private int id;
    private String title;
    private String author;
    private String intro;
    private String cover_pic;
    private String book_url;
    /**
     * Stored as a float with no bounds check, so any value passes through setRate unchanged.
     */
    private float rate;
    private int no_followers;
    private int no_posts;
    /**
     * Flag-like value kept as an int that is 0 until set. Nothing here limits it to particular
     * values, and the same holds for is_typing.
     */
    private int is_following;
    private int fk_user;
    private int is_typing;
    /**
     * Null until set. It is held apart from the reviews list, and nothing here keeps the two in
     * step.
     */
    private Review user_review;
    private String created_at;
    private List<Review> reviews;
    private List<Post> posts;
    private List<Genre> genres;

    public String getAuthor() {
        return author;
    }

    public String getBook_url() {
        return book_url;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public String getCreated_at() {
        return created_at;
    }

    public int getFk_user() {
        return fk_user;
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

    public int getIs_following() {
        return is_following;
    }

    public int getIs_typing() {
        return is_typing;
    }

    public int getNo_followers() {
        return no_followers;
    }

    public int getNo_posts() {
        return no_posts;
    }

    public List<Post> getPosts() {
        return posts;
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

    public Review getUser_review() {
        return user_review;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBook_url(String book_url) {
        this.book_url = book_url;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setFk_user(int fk_user) {
        this.fk_user = fk_user;
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setIs_following(int is_following) {
        this.is_following = is_following;
    }

    public void setIs_typing(int is_typing) {
        this.is_typing = is_typing;
    }

    public void setNo_followers(int no_followers) {
        this.no_followers = no_followers;
    }

    public void setNo_posts(int no_posts) {
        this.no_posts = no_posts;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_review(Review user_review) {
        this.user_review = user_review;
    }
}
