/*
 * Lists document kinds, each with a SerializedName and an id holding the same string, so the value
 * Gson reads and writes in JSON matches what getId returns.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

public enum DocType {
    @SerializedName("passport")
    PASSPORT("passport"),

    @SerializedName("driving_licence")
    DRIVING_LICENSE("driving_licence"),

    @SerializedName("national_identity_card")
    NATIONAL_ID_CARD("national_identity_card"),

    @SerializedName("unknown")
    UNKNOWN("unknown");

    private final String id;

    DocType(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
