/*
 * Error codes an identity server reports, matching the OAuth 2.0 token and authorization error
 * names; Gson maps each from its snake-case string.
 */
package com.zendavio.smascorelib.entities.errors;

import com.google.gson.annotations.SerializedName;

public enum IdentityServerErrorType {
    /**
     * A string outside this list has no constant, and Gson's default enum adapter then yields null
     * rather than failing.
     */
    @SerializedName("invalid_token") INVALID_TOKEN,
    @SerializedName("invalid_client") INVALID_CLIENT,
    @SerializedName("insufficient_scope") INSUFFICIENT_SCOPE,
    @SerializedName("invalid_request") INVALID_REQUEST,
    @SerializedName("unauthorized_client") UNAUTHORIZED_CLIENT,
    @SerializedName("access_denied") ACCESS_DENIED,
    @SerializedName("unsupported_response_type") UNSUPPORTED_RESPONSE_TYPE,
    @SerializedName("invalid_scope") INVALID_SCOPE,
    @SerializedName("server_error") SERVER_ERROR,
    @SerializedName("temporarily_unavailable") TEMPORARILY_UNAVAILABLE,
    @SerializedName("invalid_grant") INVALID_GRANT,
    @SerializedName("unsupported_grant_type") UNSUPPORTED_GRANT_TYPE
}
