/*
 * Narrows an IdentityServerError to the wrong-credentials case; the private constructor forces
 * creation through fromIdentityServerError, which copies the error type and message.
 */
package com.zendavio.smascorelib.entities.errors;

public class WrongUsernameOrPasswordError extends IdentityServerError {

    private WrongUsernameOrPasswordError(IdentityServerErrorType error, String errorDescription) {
        super(error, errorDescription);
    }

    public static WrongUsernameOrPasswordError fromIdentityServerError(IdentityServerError identityServerError) {
        return new WrongUsernameOrPasswordError(identityServerError.getError(), identityServerError.getMessage());
    }

}
