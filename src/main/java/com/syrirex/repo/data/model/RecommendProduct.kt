/*
 * Recommended product with a thumbnail URL and price, written to and rebuilt from an Android
 * Parcel.
 */
package com.syrirex.repo.data.model

import android.os.Parcel
import android.os.Parcelable

data class RecommendProduct(
        val thumbUrl: String,
        val price: Float
): Parcelable {
    /**
     * Reads the string and then the float, in the same order that writeToParcel writes them. A
     * null string fails the !! with a NullPointerException.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readFloat()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbUrl)
        parcel.writeFloat(price)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The name CREATOR is the static factory that the Parcelable contract looks up.
     */
    companion object CREATOR : Parcelable.Creator<RecommendProduct> {
        override fun createFromParcel(parcel: Parcel): RecommendProduct {
            return RecommendProduct(parcel)
        }

        override fun newArray(size: Int): Array<RecommendProduct?> {
            return arrayOfNulls(size)
        }
    }
}
