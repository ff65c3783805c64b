/*
 * Request body filled only through the setters and sent with the field names as keys; nothing
 * reads it back.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Request body of the "login" call.
 */
public class Login implements Serializable {

    /**
     * The mobile number or the username.
     */
    private String mobname;
    /**
     * Set through setPassword and read by nothing in Java.
     */
    private String password;
    private String gcm_id;

    public void setGcm_id(String gcm_id) {
        this.gcm_id = gcm_id;
    }

    public void setMobname(String mobname) {
        this.mobname = mobname;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
