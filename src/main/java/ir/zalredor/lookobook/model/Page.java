/*
 * Holds one page's details and counters, along with its posts, as a serializable bean with plain
 * accessors and no validation. Fields stay 0 or null until their setters are called. The posts
 * list is shared by reference with whoever set it or reads it.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class Page implements Serializable {

    /**
     * Identifier field whose accessors are getPid and setPid rather than getId.
     */
    private int pid;
    private String name;
    private int fk_user;
    private String avatar_pic;
    private String cover_pic;
    private int no_followers;
    /**
     * Kept as an int like the counters. No range is enforced, so callers decide what its values
     * mean.
     */
    private int is_fav;
    private List<Post> posts;

    public String getAvatar_pic() {
        return avatar_pic;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public int getFk_user() {
        return fk_user;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public String getName() {
        return name;
    }

    public int getNo_followers() {
        return no_followers;
    }

    public int getPid() {
        return pid;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setAvatar_pic(String avatar_pic) {
        this.avatar_pic = avatar_pic;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public void setFk_user(int fk_user) {
        this.fk_user = fk_user;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo_followers(int no_followers) {
        this.no_followers = no_followers;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }
}
