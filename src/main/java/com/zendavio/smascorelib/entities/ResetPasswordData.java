/*
 * Carries the email address given for a password reset, fixed at construction.
 */
package com.zendavio.smascorelib.entities;

public class ResetPasswordData {

    private String email;

    public ResetPasswordData(String email) {
        this.email = email;
    }

    public String getEmail(){
        return email;
    }
}
