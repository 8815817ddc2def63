/*
 * One tutorial page with a title, text and image URL, all optional. It travels as a Parcelable:
 * the Parcel constructor reads the three strings in the order writeToParcel writes them, so the
 * two must change together.
 */
package com.zendavio.smascorelib.entities.rental.tutorial

import android.os.Parcel
import android.os.Parcelable

data class TutorialStep(val title: String?, val description: String?, val imageUrl: String?) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(imageUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TutorialStep> {
        override fun createFromParcel(parcel: Parcel) = TutorialStep(parcel)
        override fun newArray(size: Int) = arrayOfNulls<TutorialStep>(size)
    }
}
