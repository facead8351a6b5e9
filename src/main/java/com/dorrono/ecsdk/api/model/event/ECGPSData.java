/*
 * Holds one position fix and moves it between Android components as a Parcel, while the exposed
 * fields map to JSON through Gson. It is filled either from a platform Location or from a Parcel
 * through CREATOR. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package com.dorrono.ecsdk.api.model.event;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.utils.ECLog;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class ECGPSData implements Parcelable {
	@Expose
	public double lat           = 0.0;
	
	@Expose
	public double lon           = 0.0;
	
	@Expose
	public double elevation;
	
	@Expose
	public float accuracy;

	@Expose
	public float speed;

	@Expose
	public float course;
	
	@Expose
	public int satCount;
	
	@Expose
	public Date timestamp;
	
	@Expose
	public Address locationDetails;	
	
	public ECGPSData(){
	}
														   
	/**
	 * Copies only position, altitude, accuracy, speed and fix time. Course, satCount and
	 * locationDetails keep their defaults, and a null location leaves every field at zero or null.
	 */
	public ECGPSData(Location location){
		if(location != null){
			lat = location.getLatitude();
			lon = location.getLongitude();
			elevation = location.getAltitude();
			accuracy = location.getAccuracy();
			speed = location.getSpeed();
			timestamp = new Date(location.getTime());
		}
	}
	
	
	
	protected ECGPSData(Parcel in) {
		lat = in.readDouble();
		lon = in.readDouble();
		elevation = in.readDouble();
		accuracy = in.readFloat();
		satCount = in.readInt();
		// A null timestamp is written as 0, so it comes back as a Date at the epoch rather than as
		// null.
		timestamp = new Date(in.readLong());
		try {
			locationDetails = in.readParcelable(Address.class.getClassLoader());
		} catch (NullPointerException e){
			ECLog.logException(e);
			locationDetails = null;
		}
		// Speed and course travel after the Address, out of field order, so the reader and writer
		// must keep this same position.
		speed = in.readFloat();
		course = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeDouble(elevation);
		dest.writeFloat(accuracy);
		dest.writeInt(satCount);
		if(timestamp != null) {
			dest.writeLong(timestamp.getTime());
		} else {
			dest.writeLong(0);
		}
		dest.writeParcelable(locationDetails, flags);
		dest.writeFloat(speed);
		dest.writeFloat(course);
	}

	public static final Creator<ECGPSData> CREATOR = new Creator<ECGPSData>() {
		@Override
		public ECGPSData createFromParcel(Parcel in) {
			return new ECGPSData(in);
		}

		@Override
		public ECGPSData[] newArray(int size) {
			return new ECGPSData[size];
		}
	};
	
}
