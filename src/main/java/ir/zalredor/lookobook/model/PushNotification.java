/*
 * Carries one push message, with a setter for every field and a getter for all of them except id,
 * so a row can be built from storage and then shown. type and contentId are plain numbers whose
 * meaning is set by the code that builds and shows notifications. SupportActivity, for example,
 * clears type 9 when it opens.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * A push message as kept in the notification table (column content_id holds contentId).
 */
public class PushNotification implements Serializable {

    private int id;
    private int type;
    private String tag;
    private String title;
    private String message;
    private String image;
    private String icon;
    /**
     * Like id and type, this is 0 when never set, because int fields default to 0.
     */
    private int contentId;

    public int getContentId() {
        return contentId;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
