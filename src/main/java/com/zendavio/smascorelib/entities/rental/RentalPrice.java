/*
 * Has only getters, so its fields are set by reflection during deserialization; the numbers are
 * boxed, so absent values read as null.
 */
package com.zendavio.smascorelib.entities.rental;

/**
 * The price of a rental: the total, and the actual price after credits, each with its formatted
 * text from the backend.
 */
public class RentalPrice {

    /**
     * Both prices are boxed Doubles, so callers must handle null.
     */
    private Double totalPrice;

    private Double actualPrice;

    private String formattedTotalPrice;

    private String formattedActualPrice;

    public Double getTotalPrice() {
        return totalPrice;
    }

    public Double getActualPrice() {
        return actualPrice;
    }

    public String getFormattedTotalPrice() {
        return formattedTotalPrice;
    }

    public String getFormattedActualPrice() {
        return formattedActualPrice;
    }
}
