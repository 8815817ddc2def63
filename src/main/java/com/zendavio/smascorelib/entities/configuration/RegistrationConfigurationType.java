/*
 * Identity document types, each bound by a Gson SerializedName to the snake-case string used in
 * JSON.
 */
package com.zendavio.smascorelib.entities.configuration;

import com.google.gson.annotations.SerializedName;

public enum RegistrationConfigurationType {
    @SerializedName("passport") PASSPORT,
    @SerializedName("driving_licence") DRIVING_LICENCE,
    @SerializedName("national_identity_card") NATIONAL_IDENTITY_CARD,
    @SerializedName("residence_permit") RESIDENCE_PERMIT,
}
