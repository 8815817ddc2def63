/*
 * One validation check result, read from the JSON key valid, with no setter to change it
 * afterwards.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

public class DocumentValidationWarning {
    @SerializedName("valid")
    private boolean isValid;

    public boolean isValid() {
        return isValid;
    }

    public DocumentValidationWarning(boolean isValid) {
        this.isValid = isValid;
    }
}
