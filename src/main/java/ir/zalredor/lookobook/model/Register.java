/*
 * A write-only request body for registration. The caller sets the five fields through setters, and
 * since there are no getters, only a serializer reads them. name, username, mobile and password
 * are the same four keys the account tests post to the register call directly.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Request body of the "register" call.
 */
public class Register implements Serializable {

    private String name;
    private String username;
    private String mobile;
    private String password;
    private String gcm_id;

    public void setGcm_id(String gcm_id) {
        this.gcm_id = gcm_id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
