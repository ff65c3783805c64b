/*
 * Request body filled only through the setters; the field names are the keys sent, and nothing
 * reads the values back.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Request body of the "activate" call: the mobile number and the code sent to it by SMS.
 */
public class Activation implements Serializable {

    private String mobile;
    private String code;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
