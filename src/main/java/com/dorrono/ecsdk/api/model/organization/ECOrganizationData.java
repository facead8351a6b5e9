/*
 * Describes an organization's settings and moves them between components as a versioned Parcel,
 * while Gson maps the exposed fields to and from JSON. Objects built in code are stamped with
 * version 8. The Parcel constructor reads the base fields, then only the later groups whose
 * threshold the stored version reaches, while writeToParcel writes every group. Equality, hashing
 * and ordering use the id alone. Server JSON can be merged into the registration fields, user
 * values copied in from another list, and the two report-requirement flags pushed onto matching
 * report items.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.dorrono.ecsdk.api.model.ECGeoFence;
import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ECOrganizationData implements Parcelable, Serializable, Comparable<ECOrganizationData> {
	@Expose
	public int version;
	
	@Expose
	public int id;
	
	@Expose
	public String phone;
	
	@Expose
	private String phoneTitle;
	
	@Expose
	public String name;
	
	/**
	 * Read from JSON but never written back; getPhoneTitle falls back to it when phoneTitle is
	 * null.
	 */
	@Expose(serialize=false)
	private String phone_title;
	
	@Expose
	public String badgeImageUrl;
	
	@Expose
	public String backgroundImageUrl;
	
	@Expose
	public List<ECGeoFence> geoFence;
	
	@Expose
	public List<ECLocationData> locations;
	
	@Expose
	public int roleId;

	@Expose
	public List<ECTriggerData> triggers;
	
	@Expose
	public ECReportData report;
	
	@Expose
	public boolean checkIn = true;

	@Expose
	public List<ECRegistrationFieldData> registrationFields;
	
	@Expose
	public ECCoordsData coords;
	
	@Expose
	public String eventSuccessMessage;
	@Expose
	public String eventSuccessNumber;
	@Expose
	public String eventErrorMessage;
	@Expose
	public String eventErrorNumber;
	@Expose
	public String eventDetailSuccessMessage;

	@Expose
	public String state = "Not Available";
	
	@Expose
	public String orgType = "other";	
	
	@Expose
	public String reportPlaceholderText;
	
	@Expose
	public int mediaLimit = 6;
	
	@Expose
	public String allowedLanguages;
	
	@Expose
	private String maps;

	/**
	 * Parsed lazily from maps by getMaps; it is not exposed, so Gson leaves it out and only the
	 * Parcel carries it.
	 */
	private List<ECOrganizationMapData> mapArray;

	@Expose
	public String shortCode;

	@Expose
	public Boolean requireReportType = false;
	@Expose
	public Boolean requireReportLocation = false;
	@Expose
	public String accessCode = null;

	@Expose
	public Boolean enablePanic = false;

	public ECOrganizationData(){
		// Marks the object as carrying every Parcel field group up to the version 8 group
		// (enablePanic).
		version = 8;
	}
	public ECOrganizationData(int id){
		version = 8;
		this.id = id;
	}
	
	protected ECOrganizationData(Parcel in) {
		version = in.readInt();
		id = in.readInt();
		name = in.readString();
		geoFence = new ArrayList<ECGeoFence>();
		in.readList(geoFence, ECGeoFence.class.getClassLoader());
		locations = new ArrayList<ECLocationData>(); 
		in.readList(locations, null);
		phone = in.readString();
		phoneTitle = in.readString();
		badgeImageUrl = in.readString();
		backgroundImageUrl = in.readString();
		roleId = in.readInt();
		triggers = in.readArrayList(ECTriggerData.class.getClassLoader());
		report = in.readParcelable(ECReportData.class.getClassLoader());
		// Booleans travel as ints: 1 is true and any other value is false.
		checkIn = (in.readInt() == 1);
		registrationFields = in.readArrayList(ECRegistrationFieldData.class.getClassLoader());
		coords = in.readParcelable(ECCoordsData.class.getClassLoader());
		eventSuccessMessage = in.readString();
		eventSuccessNumber = in.readString();
		eventErrorMessage = in.readString();
		eventErrorNumber = in.readString();
		eventDetailSuccessMessage = in.readString();
		
		// Each threshold adds fields in write order; for example, a stored version of 5 reads
		// everything up to shortCode and keeps the defaults for requireReportType,
		// requireReportLocation, accessCode and enablePanic.
		if (version >= 1){
			state = in.readString();
			orgType =  in.readString();
			reportPlaceholderText =  in.readString();
			
			if (version >= 2) {
				mediaLimit =  in.readInt();
			}
			
			if (version >= 3) {
				allowedLanguages =  in.readString();
			}

			if (version >= 4) {
				mapArray = in.readArrayList(ECOrganizationMapData.class.getClassLoader());
			}

			if (version >= 5) {
				shortCode =  in.readString();
			}

			if (version >= 6) {
				requireReportType = (in.readInt() == 1);
				requireReportLocation = (in.readInt() == 1);
			}

			if (version >= 7) {
				accessCode =  in.readString();
			}

			if (version >= 8) {
				enablePanic = (in.readInt() == 1);
			}

		}		
	}

	public static final Creator<ECOrganizationData> CREATOR = new Creator<ECOrganizationData>() {
		@Override
		public ECOrganizationData createFromParcel(Parcel in) {
			return new ECOrganizationData(in);
		}

		@Override
		public ECOrganizationData[] newArray(int size) {
			return new ECOrganizationData[size];
		}
	};
	
	public String getPhoneTitle(){
		if (phoneTitle != null){
			return phoneTitle;
		}
		return phone_title;
	}
	/**
	 * Sets both fields so getPhoneTitle returns this value whichever field it finds first.
	 */
	public void setPhoneTitle(String phoneTitle){
        this.phoneTitle = phoneTitle;
        this.phone_title = phoneTitle;
	}
	
	/**
	 * Returns a new list on each call. The comma split does no trimming, so "en, fr" gives "en"
	 * and " fr", and null gives an empty list.
	 */
	public List<String> getAllowedLanguages(){
		if (allowedLanguages != null){
			return new ArrayList<String>(Arrays.asList(allowedLanguages.split(",")));
		} else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Parses the maps JSON string once and caches the result, so later changes to maps are not
	 * seen. maps must hold a JSON array; when it is null, an empty list is cached.
	 */
	public List<ECOrganizationMapData> getMaps() {
		if(mapArray != null) {
			return mapArray;
		}
		JsonParser jsonParser = new JsonParser();
		mapArray = new ArrayList<ECOrganizationMapData>();
		if (maps != null) {
			JsonArray mapsJson = (JsonArray) jsonParser.parse(maps);

			for(JsonElement mapJson : mapsJson) {
				ECOrganizationMapData aMap = (ECOrganizationMapData) ECUtils
						.getFromJSON(mapJson,
								ECOrganizationMapData.class);
				mapArray.add(aMap);
			}
		}
		return mapArray;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		ECOrganizationData other = (ECOrganizationData) obj;
		return (id == other.id);
	}

	/**
	 * Orders ascending by id through subtraction; for example, ids 3 and 5 give -2.
	 */
	@Override
	public int compareTo(@NonNull ECOrganizationData other) {
		return this.id - other.id;
	}

	@Override
	public String toString() {
		return name + " " + id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(version);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeList(geoFence);
		dest.writeList(locations);
		dest.writeString(phone);
		// Writing the getter's value keeps a title that arrived only as phone_title; the reader
		// stores it in phoneTitle.
		dest.writeString(getPhoneTitle());
		dest.writeString(badgeImageUrl);
		dest.writeString(backgroundImageUrl);
		dest.writeInt(roleId);
		dest.writeList(triggers);
		dest.writeParcelable(report, flags);
		dest.writeInt((checkIn ? 1 : 0));
		dest.writeList(registrationFields);
		dest.writeParcelable(coords, flags);
		dest.writeString(eventSuccessMessage);
		dest.writeString(eventSuccessNumber);
		dest.writeString(eventErrorMessage);
		dest.writeString(eventErrorNumber);
		dest.writeString(eventDetailSuccessMessage);

		dest.writeString(state);
		dest.writeString(orgType);
		dest.writeString(reportPlaceholderText);
		dest.writeInt(mediaLimit);
		dest.writeString(allowedLanguages);
		// Calling getMaps here parses maps if that has not happened yet, so maps received as JSON
		// also reach the Parcel.
		dest.writeList(getMaps());
		dest.writeString(shortCode);

		dest.writeInt(requireReportType ? 1 : 0);
		dest.writeInt(requireReportLocation ? 1 : 0);
		dest.writeString(accessCode);

		dest.writeInt(enablePanic ? 1 : 0);
	}

	/**
	 * Merges registration fields from a server organization object, but only when its id matches
	 * this one; the object must have an id member.
	 */
	public void updateRegistrationFields(JsonObject org_data) {
		if(org_data == null) {
			return;
		}

		JsonElement orgIdElem = org_data.get("id");
		int organizationID = orgIdElem.getAsInt();

		if(organizationID != this.id) {
			return;
		}

		JsonArray fields = org_data.getAsJsonArray("registrationFields");
		if(fields == null) {
			return;
		}

		List<ECRegistrationFieldData> newFields = new ArrayList<ECRegistrationFieldData>();
		for (JsonElement jsonElement : fields) {
			ECRegistrationFieldData newField = (ECRegistrationFieldData) ECUtils.getFromJSON(jsonElement, ECRegistrationFieldData.class);
			newFields.add(newField);
		}

		// With no current fields, the parsed list is adopted as it is. Otherwise each new field
		// that equals an existing one only renames it and keeps its stored value, and unmatched
		// fields are appended.
		if((registrationFields == null || registrationFields.isEmpty()) && !newFields.isEmpty()) {
			registrationFields = newFields;

		} else {
			if(!newFields.isEmpty()) {
				for(ECRegistrationFieldData el : newFields) {
					if(registrationFields.contains(el)){
						int indOld = registrationFields.indexOf(el);

						ECRegistrationFieldData old_field = this.registrationFields.get(indOld);
						old_field.name = el.name;

					} else {
						registrationFields.add(el);
					}
				}
			}
		}
	}

	/**
	 * Copies value from the entry in fields that equals each of this object's fields, taking the
	 * first match found by indexOf; fields without a match keep their value.
	 */
	public void copyRegistrationFieldValues(List<ECRegistrationFieldData> fields) {
		if(fields == null || registrationFields == null) {
			return;
		}

		for(ECRegistrationFieldData field : registrationFields) {
			if(fields.contains(field)) {
				int indOld = fields.indexOf(field);
				ECRegistrationFieldData f = fields.get(indOld);
				field.value = f.value;
			}
		}
	}

	/**
	 * Applies requireReportType and requireReportLocation to report items of type "reportType" and
	 * "reportLocation". Other items keep their required setting, and a missing report or item list
	 * leaves everything unchanged.
	 */
	public void setupRequiredTypes() {
		if(report != null && report.items != null) {
			for(ECReportItemData item : report.items) {
				switch(item.type) {
					case "reportType":
						item.required = requireReportType;
					break;
					case "reportLocation":
						item.required = requireReportLocation;
					break;
				}
			}
		}
	}
}
