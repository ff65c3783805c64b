/*
 * Holds the post that a Post shares, embedded in Post.shared_post. It mirrors most of Post's
 * content, counters, user display fields and comment and like lists. It has no title, suggestions
 * or nested shared post, and adds status and updated_at. Every accessor only reads or writes its
 * field, so the counters are not computed from the lists and stay 0 until set.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable with no declared serialVersionUID. Because Post holds one of these, a field change
 * here also changes what a serialized Post needs in order to be read back.
 */
public class SharedPost implements Serializable {

    private int id;
    private int fk_user;
    private int fk_page;
    private int fk_novel;
    /**
     * Int with no range check, set the same way as Post.type. No mapping between its values lives
     * here.
     */
    private  int type;
    private String text;
    private String pic;
    private String epub_url;
    private int shares;
    private int likes;
    private int is_like;
    private int comments;

    private String username;
    private String name;
    private String avatar;
    private String created_at;
    /**
     * Present only here and not on Post, kept as a raw String like created_at.
     */
    private String updated_at;

    /**
     * Int with no range check, and no logic here reads it.
     */
    private int status;
    /**
     * Null until set and returned by reference, so a caller editing the returned list edits this
     * object.
     */
    private List<Comment> comment_list;
    private List<Like> like_list;

    /**
     * Only a stored id, with no matching embedded object in this class, so a further level of
     * sharing is not held here.
     */
    private int fk_post_share;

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

    public int getShares() {
        return shares;
    }

    public int getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getUpdated_at() {
        return updated_at;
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

    public void setShares(int shares) {
        this.shares = shares;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
