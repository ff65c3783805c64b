/*
 * Holds one feed post: its own content and counters, user display fields, nested lists of
 * comments, likes and suggested pages, and optionally the post it shares. Each accessor only reads
 * or writes its field. Counts such as likes and comments are therefore stored independently of
 * like_list and comment_list, and nothing here keeps them equal. A shared post is held as a
 * SharedPost, which has no field for a further shared post, so nesting stops at one level.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable with no declared serialVersionUID, so the default id changes whenever the field set
 * changes. The lists and shared_post must hold serializable objects for a full write to succeed.
 */
public class Post implements Serializable {

    private int id;
    private int fk_user;
    private int fk_page;
    private int fk_novel;
    /**
     * Int with no range check, so values pass through setType unchanged.
     */
    private  int type;
    private String title;
    private String text;
    private String pic;
    private String epub_url;
    private int shares;
    private int likes;
    private int is_like;
    private int comments;

    /**
     * User display fields are kept on the post itself rather than in a nested user object.
     */
    private String username;
    private String name;
    private String avatar;
    private String created_at;

    /**
     * All three lists stay null until set and are returned by reference. Callers must check for
     * null, and any change to a returned list changes this post.
     */
    private List<Page> sugg;
    private List<Comment> comment_list;
    private List<Like> like_list;

    /**
     * The shared post is held in two separate fields, an int reference and the embedded object.
     * Setting one does not update the other.
     */
    private int fk_post_share;
    private SharedPost shared_post;

    public String getAvatar() {
        return avatar;
    }

    public List<Comment> getComment_list() {
        return comment_list;
    }

    public int getComments() {
        return comments;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getEpub_url() {
        return epub_url;
    }

    public int getFk_novel() {
        return fk_novel;
    }

    public int getFk_page() {
        return fk_page;
    }

    public int getFk_post_share() {
        return fk_post_share;
    }

    public int getFk_user() {
        return fk_user;
    }

    public int getId() {
        return id;
    }

    public int getIs_like() {
        return is_like;
    }

    public List<Like> getLike_list() {
        return like_list;
    }

    public int getLikes() {
        return likes;
    }

    public String getName() {
        return name;
    }

    public String getPic() {
        return pic;
    }

    public SharedPost getShared_post() {
        return shared_post;
    }

    public int getShares() {
        return shares;
    }

    public List<Page> getSugg() {
        return sugg;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setComment_list(List<Comment> comment_list) {
        this.comment_list = comment_list;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setEpub_url(String epub_url) {
        this.epub_url = epub_url;
    }

    public void setFk_novel(int fk_novel) {
        this.fk_novel = fk_novel;
    }

    public void setFk_page(int fk_page) {
        this.fk_page = fk_page;
    }

    public void setFk_post_share(int fk_post_share) {
        this.fk_post_share = fk_post_share;
    }

    public void setFk_user(int fk_user) {
        this.fk_user = fk_user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_like(int is_like) {
        this.is_like = is_like;
    }

    public void setLike_list(List<Like> like_list) {
        this.like_list = like_list;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setShared_post(SharedPost shared_post) {
        this.shared_post = shared_post;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setSugg(List<Page> sugg) {
        this.sugg = sugg;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
