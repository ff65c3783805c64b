/*
 * Request body filled only through the setters. The field names serve as the keys sent, and
 * nothing reads the values back in Java.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Request body of "forget_password/s2": the code sent by SMS and the new password.
 */
public class ForgetPassword implements Serializable {

    private String mobile;
    private String code;
    private String password;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
