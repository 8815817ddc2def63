/*
 * Holds a registration code, a validity flag and public text; only the code has a setter, so the
 * flag stays false unless set reflectively.
 */
package com.zendavio.smascorelib.entities;

public class RedeemRegistrationCode {

    private String code;

    private boolean valid;

    private String publicText;

    public void setCode(String code) {
        this.code = code;
    }

    public String getPublicText() {
        return publicText;
    }

    public String getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }

}
