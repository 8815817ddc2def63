/*
 * Holds the Stripe public key; the public no-argument constructor leaves it null.
 */
package com.zendavio.smascorelib.entities.configuration;

public class StripeConfiguration {

    private String publicKey;

    public StripeConfiguration() {
    }

    public String getPublicKey() {
        return publicKey;
    }
}
