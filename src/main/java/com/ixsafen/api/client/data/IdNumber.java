/*
 * An identity number with its type and state code. Every field carries Expose, so a Gson instance
 * that requires Expose still includes all three.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdNumber {
    @Expose
    @SerializedName("type")
    private IdNumberType type;
    @Expose
    @SerializedName("state")
    private String stateCode;
    @Expose
    @SerializedName("value")
    private String value;
}
