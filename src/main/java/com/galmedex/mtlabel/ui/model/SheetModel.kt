/*
 * Carries one sheet's name, two integers, a grid of string rows and the column names between
 * Android components through Parcel. writeToParcel writes the fields in exactly the order the
 * Parcel constructor reads them back, so both must change together.
 */
package com.galmedex.mtlabel.ui.model

import android.os.Parcel
import android.os.Parcelable

data class SheetModel(
    val sheetName: String,

    val capable: Int,

    var column: Int
) : Parcelable {

    /**
     * Each element is one row's list of cells; a row may be null.
     */
    var data = arrayOf<MutableList<String>?>()

    var columnNames = mutableListOf<String>()

    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readInt(), parcel.readInt()) {
        // readArray hands back an Object[], so the lists are copied one by one into a typed array
        val array = parcel.readArray(List::class.java.classLoader)!!
        data = Array(array.size) { array[it] as MutableList<String>? }
        // readList appends into the existing empty columnNames list rather than replacing it.
        parcel.readList(columnNames, String::class.java.classLoader)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sheetName)
        dest.writeInt(capable)
        dest.writeInt(column)
        dest.writeArray(data)
        dest.writeList(columnNames)
    }

    companion object CREATOR : Parcelable.Creator<SheetModel> {
        override fun createFromParcel(parcel: Parcel) = SheetModel(parcel)

        override fun newArray(size: Int) = arrayOfNulls<SheetModel?>(size)
    }
}
