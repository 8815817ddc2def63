/*
 * Three regions. allCountries returns a new array of all three on each call.
 */
package com.ixsafen.api.client.data;

public enum Region {
    UK,
    US,
    EU;

    static Region[] allCountries() {
        return values();
    }
}
