/*
 * Parsed once from the reply, with most fields read-only. Only has_pending and unseen_notify have
 * setters, so those two can change in place. Flags come in two forms, JSON booleans (has_page,
 * has_pending) and 0/1 ints (is_private, user_type), and each is read in the form the server
 * sends.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the main screen loads first: the caller's account, counters, the app versions on offer
 * and an optional admin message.
 */
public class InitInfo implements Serializable {

    private int id;
    private String phone;
    /**
     * 1 for a private account.
     */
    private int is_private;
    /**
     * Null when the reply has no genres key.
     */
    private List<Genre> genres;
    private String name;
    private String pic_url;
    private String cover_pic;
    private String username;
    /**
     * Count of unread notifications; it can be changed through setUnseen_notify.
     */
    private int unseen_notify;
    /**
     * A JSON boolean, unlike the 0/1 int flags; pid is read only when this is true.
     */
    private boolean has_page;
    /**
     * The id of the caller's own page, when has_page is true.
     */
    private int pid;
    /**
     * Count of unseen support replies, the kind of count a DrawerLayoutItem indicator can show.
     */
    private int unseen_support;
    /**
     * 1 for an author.
     */
    private int user_type;
    /**
     * Writable through setHas_pending, so it can change in place.
     */
    private boolean has_pending;
    /**
     * Null when the reply has no ver key.
     */
    private Version ver;
    /**
     * Null when the admins have nothing to say.
     */
    private AdminMessage admin_msg;

    public AdminMessage getAdmin_msg() {
        return admin_msg;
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

    public int getIs_private() {
        return is_private;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getPid() {
        return pid;
    }

    public int getUnseen_notify() {
        return unseen_notify;
    }

    public int getUnseen_support() {
        return unseen_support;
    }

    public int getUser_type() {
        return user_type;
    }

    public String getUsername() {
        return username;
    }

    public Version getVer() {
        return ver;
    }

    public boolean isHas_page() {
        return has_page;
    }

    public boolean isHas_pending() {
        return has_pending;
    }

    public void setHas_pending(boolean has_pending) {
        this.has_pending = has_pending;
    }

    public void setUnseen_notify(int unseen_notify) {
        this.unseen_notify = unseen_notify;
    }

    /**
     * App version codes, under the key ver.
     */
    public static class Version implements Serializable {

        /**
         * The newest version the app must update to.
         */
        private int ess;
        /**
         * The newest version the app may update to.
         */
        private int not_ess;

        public int getEss() {
            return ess;
        }

        public int getNot_ess() {
            return not_ess;
        }
    }
}
