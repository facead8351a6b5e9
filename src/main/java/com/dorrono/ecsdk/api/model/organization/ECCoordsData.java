/*
 * A Parcelable with no fields: writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so the two match. Any field added must be written and read in the same order in both.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

/** An organization's coordinates. */
public class ECCoordsData implements Parcelable {
	public ECCoordsData() {
	}

	protected ECCoordsData(Parcel in) {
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
	}
}
