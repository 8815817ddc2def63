/*
 * Problems reported for a rental status change, which Gson maps from snake-case JSON names; they
 * cover vehicle state (ignition, top case, seat), the business area, the device connection and
 * position precision.
 */
package com.zendavio.smascorelib.entities.errors;

import com.google.gson.annotations.SerializedName;

public enum ChangeRentalStatusProblem {
    @SerializedName("ignition_on")IGNITION_ON,
    @SerializedName("top_case_open")TOP_CASE_OPEN,
    @SerializedName("top_case_unlocked")TOP_CASE_UNLOCKED,
    @SerializedName("seat_open")SEAT_OPEN,
    @SerializedName("seat_unlocked")SEAT_UNLOCKED,
    @SerializedName("outside_business_area")OUTSIDE_BUSINESS_AREA,
    @SerializedName("device_connection_failed")DEVICE_CONNECTION_FAILED,
    @SerializedName("vehicle_position_imprecise")VEHICLE_POSITION_IMPRECISE
}
