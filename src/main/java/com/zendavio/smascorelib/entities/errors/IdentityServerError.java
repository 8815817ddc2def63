/*
 * Error carrying an identity server error code and a description; getMessage returns the
 * description, so the message is null after the no-argument constructor.
 */
package com.zendavio.smascorelib.entities.errors;

public class IdentityServerError extends Error {

    private IdentityServerErrorType error;
    private String errorDescription;

    public IdentityServerError(IdentityServerErrorType error, String errorDescription) {
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public IdentityServerError() {}

    public IdentityServerErrorType getError() {
        return error;
    }

    @Override
    public String getMessage() {
        return errorDescription;
    }
}
