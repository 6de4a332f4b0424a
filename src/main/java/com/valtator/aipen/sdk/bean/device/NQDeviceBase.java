/*
 * Holds a device's type tag and an extra-info string, and carries both through an Android Parcel.
 * The Parcel constructor reads the two strings in the same order writeToParcel writes them. The
 * USB, serial and SPP device classes extend it and set the type tag themselves. Subclasses inherit
 * writeToParcel and CREATOR unchanged, so only type and exInfo are parceled, and unparceling
 * always yields a plain NQDeviceBase.
 */
package com.valtator.aipen.sdk.bean.device;

import android.os.Parcel;
import android.os.Parcelable;

public class NQDeviceBase implements Parcelable {

    public String type;
    public String exInfo;

    /**
     * Must read fields in exactly the order writeToParcel writes them: type first, then exInfo.
     */
    public NQDeviceBase(Parcel in) {
        type = in.readString();
        exInfo = in.readString();
    }

    public static final Creator<NQDeviceBase> CREATOR = new Creator<NQDeviceBase>() {
        @Override
        public NQDeviceBase createFromParcel(Parcel in) {
            return new NQDeviceBase(in);
        }

        @Override
        public NQDeviceBase[] newArray(int size) {
            return new NQDeviceBase[size];
        }
    };

    public static Creator<NQDeviceBase> getCREATOR() {
        return CREATOR;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExInfo() {
        return exInfo;
    }

    public void setExInfo(String exInfo) {
        this.exInfo = exInfo;
    }

    /**
     * Leaves both fields null; subclasses fill in the type.
     */
    public NQDeviceBase() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(exInfo);
    }
}
