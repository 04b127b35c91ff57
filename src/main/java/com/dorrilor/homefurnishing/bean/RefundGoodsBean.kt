/*
 * Parcelable holder of four string fields, so an instance can be written to an Android Parcel and
 * rebuilt from it.
 */
package com.dorrilor.homefurnishing.bean

import android.os.Parcel
import android.os.Parcelable

class RefundGoodsBean() : Parcelable {
    var img = ""
    var name = ""
    var num = ""
    var price = ""

    /**
     * This constructor reads the fields in the same order writeToParcel writes them, and changing
     * one order without the other swaps values between fields. The !! throws if a null string
     * comes back from the parcel.
     */
    constructor(parcel: Parcel) : this() {
        img = parcel.readString()!!
        name = parcel.readString()!!
        num = parcel.readString()!!
        price = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(img)
        parcel.writeString(name)
        parcel.writeString(num)
        parcel.writeString(price)
    }

    override fun describeContents(): Int {
        // Returning 0 means the parcel holds no special objects such as file descriptors.
        return 0
    }

    /**
     * Android looks up the companion named CREATOR to rebuild instances. newArray returns a
     * null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<RefundGoodsBean> {
        override fun createFromParcel(parcel: Parcel): RefundGoodsBean {
            return RefundGoodsBean(parcel)
        }

        override fun newArray(size: Int): Array<RefundGoodsBean?> {
            return arrayOfNulls(size)
        }
    }

}
