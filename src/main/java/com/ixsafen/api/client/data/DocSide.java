/*
 * Two document sides, each carrying the lowercase id string that getId returns.
 */
package com.ixsafen.api.client.data;

public enum DocSide {
    FRONT("front"),
    BACK("back");

    private final String id;

    DocSide(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
