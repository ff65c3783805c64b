/*
 * Holds one message line: its text, a creation string and an int sender flag, each with plain
 * accessors. Unlike most model classes here, it is not Serializable.
 */
package ir.zalredor.lookobook.model;

public class Ticket {

    private String created_at;
    private String text;
    private int is_sender;

    public String getCreated_at() {
        return created_at;
    }

    public int getIs_sender() {
        return is_sender;
    }

    public String getText() {
        return text;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setIs_sender(int is_sender) {
        this.is_sender = is_sender;
    }

    public void setText(String text) {
        this.text = text;
    }
}
