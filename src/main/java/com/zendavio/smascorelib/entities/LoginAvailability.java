/*
 * Read-only holder of a login name and whether it is available; it has no setters.
 */
package com.zendavio.smascorelib.entities;

public class LoginAvailability {

    private String loginName;
    private boolean available;

    public String getLoginName() {
        return loginName;
    }

    public boolean isAvailable() {
        return available;
    }
}
