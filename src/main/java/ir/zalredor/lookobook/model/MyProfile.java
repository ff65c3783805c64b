/*
 * In-memory holder whose three fields change only through the setters. avatar_pic and cover_pic
 * are strings kept exactly as given.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * The signed-in user's name and pictures, kept in memory by App.
 */
public class MyProfile implements Serializable {

    private String name;
    private String avatar_pic;
    private String cover_pic;

    public String getAvatar_pic() {
        return avatar_pic;
    }

    public String getCover_pic() {
        return cover_pic;
    }

    public String getName() {
        return name;
    }

    public void setAvatar_pic(String avatar_pic) {
        this.avatar_pic = avatar_pic;
    }

    public void setCover_pic(String cover_pic) {
        this.cover_pic = cover_pic;
    }

    public void setName(String name) {
        this.name = name;
    }
}
