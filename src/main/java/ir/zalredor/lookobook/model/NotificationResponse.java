/*
 * One reply carrying two counters and two notification lists, all read-only after parsing.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;
import java.util.List;

public class NotificationResponse implements Serializable {

    private int unseen_msg_count;
    private int follow_req_count;
    /**
     * Also null when the reply has no such key, like notifications_new below.
     */
    private List<Notification> notifications;
    /**
     * May be null.
     */
    private List<Notification> notifications_new;

    public int getFollow_req_count() {
        return follow_req_count;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Notification> getNotifications_new() {
        return notifications_new;
    }

    public int getUnseen_msg_count() {
        return unseen_msg_count;
    }
}
