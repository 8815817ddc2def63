/*
 * A Parcelable holder of a token. The Parcel constructor reads the three fields in the same order
 * that writeToParcel writes them, so the two must change together.
 */
package com.zendavio.smascorelib.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * The token response of the identity server's connect/token endpoint.
 */
data class AccessToken(
    val accessToken: String,
    val tokenType: String?,
    val expiresIn: Int
) : Parcelable {

    /**
     * writeToParcel never writes accessToken as null, so the non-null assertion holds for parcels
     * it produced.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString(), parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken)
        dest.writeString(tokenType)
        dest.writeInt(expiresIn)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AccessToken> {
        override fun createFromParcel(parcel: Parcel) = AccessToken(parcel)
        override fun newArray(size: Int) = arrayOfNulls<AccessToken>(size)
    }
}
