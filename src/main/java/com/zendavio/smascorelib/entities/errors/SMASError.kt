package com.zendavio.smascorelib.entities.errors

import com.google.gson.annotations.SerializedName
import com.zendavio.smascorelib.utils.ParsingHelper

/**
 * errorCode is a plain Int, so numbers with no matching ErrorCode constant still fit here.
 */
data class SMASError(
                     /**
                      * The error code.
                      */
                     val errorCode: Int,

                     /**
                      * The detailed description of the error.
                      */
                     override val message: String,


                     /**
                      * Raw names of the problems reported when ending a current rental.
                      */
                     @SerializedName("finishing_problems") val finishingProblemsRaw : List<String>? = null,

                     /**
                      * Raw names of the problems reported when trying to park the vehicle.
                      */
                     @SerializedName("parking_problems") val parkingProblemsRaw : List<String>? = null) : Error() {

    /**
     * This is a getter, so the list is rebuilt from the raw names on every read.
     */
    val finishingProblems: List<ChangeRentalStatusProblem> get() = ParsingHelper.getEnumList(ChangeRentalStatusProblem::class.java, finishingProblemsRaw)

    val parkingProblems: List<ChangeRentalStatusProblem> get() = ParsingHelper.getEnumList(ChangeRentalStatusProblem::class.java, parkingProblemsRaw)

    /**
     * Declared outside the constructor, so it is left out of the data class equals, hashCode,
     * toString and copy.
     */
    var origin: Throwable? = null
}
