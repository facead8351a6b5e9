package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * An organization's coordinates.
 */
public class ECCoordsData implements Parcelable {
    @Expose
    public double lat;
    @Expose
    public double lon;

    public ECCoordsData() {
    }

    protected ECCoordsData(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
    }

    public static final Creator<ECCoordsData> CREATOR = new Creator<ECCoordsData>() {
        @Override
        public ECCoordsData createFromParcel(Parcel in) {
            return new ECCoordsData(in);
        }

        @Override
        public ECCoordsData[] newArray(int size) {
            return new ECCoordsData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }
}
