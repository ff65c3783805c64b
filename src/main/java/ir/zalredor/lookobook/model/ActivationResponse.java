/*
 * Filled from the reply JSON by field name and read only through getApi_key.
 */
package ir.zalredor.lookobook.model;

import java.io.Serializable;

/**
 * Reply to a successful activation; api_key is the token for later calls.
 */
public class ActivationResponse implements Serializable {

    private String api_key;

    public String getApi_key() {
        return api_key;
    }
}
