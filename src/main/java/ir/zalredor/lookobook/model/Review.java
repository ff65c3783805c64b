/*
 * Holds one review as a serializable bean: its id, the reviewer's id and display fields, the text,
 * a rating and a creation string. Each field has a plain getter and setter.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

public class Review implements Serializable {

    private int rid;
    private int user_id;
    private String text;
    /**
     * Float like Novel.rate, stored without bounds. Nothing here links this rating to the novel's
     * rate field.
     */
    private float rate;
    private String username;
    private String name;
    private String user_pic;
    /**
     * Kept as a raw String, with no date parsing or format check here.
     */
    private String created_at;

    public String getCreated_at() {
        return created_at;
    }

    public String getName() {
        return name;
    }

    public float getRate() {
        return rate;
    }

    public int getRid() {
        return rid;
    }

    public String getText() {
        return text;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUser_pic() {
        return user_pic;
    }

    public String getUsername() {
        return username;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setUser_pic(String user_pic) {
        this.user_pic = user_pic;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
