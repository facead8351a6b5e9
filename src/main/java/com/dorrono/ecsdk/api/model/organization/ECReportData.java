/*
 * Carries a report form's items as JSON through the exposed list and across Parcels. writeToParcel
 * writes the list with writeList, and the Parcel constructor reads it back in the same position
 * with readArrayList.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/** An organization's report form. */
public class ECReportData implements Parcelable {
	@Expose
	public List<ECReportItemData> items = new ArrayList<>();

	public ECReportData() {
	}

	protected ECReportData(Parcel in) {
		// The item class's loader lets the Serializable items be resolved. A null list written by
		// writeList comes back as null, not as an empty list.
		items = in.readArrayList(ECReportItemData.class.getClassLoader());
	}

	public static final Creator<ECReportData> CREATOR = new Creator<ECReportData>() {
		@Override
		public ECReportData createFromParcel(Parcel in) {
			return new ECReportData(in);
		}

		@Override
		public ECReportData[] newArray(int size) {
			return new ECReportData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}
}
