/*
 * Groups document validation warnings. Only the glare check is held, under the JSON key
 * detect_glare, and it stays null when that key is absent.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

public class DocumentValidationWarningsBundle {
    @SerializedName("detect_glare")
    private DocumentValidationWarning detectGlare;

    public DocumentValidationWarning getDetectGlare() {
        return detectGlare;
    }

    public DocumentValidationWarningsBundle(DocumentValidationWarning detectGlare) {
        this.detectGlare = detectGlare;
    }
}
