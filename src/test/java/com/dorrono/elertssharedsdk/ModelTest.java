/*
 * Checks the model classes without any UI. ECOrganizationData is built from JSON through
 * ECUtils.getFromJSON, copied through a Parcel, and stored and read back through
 * ECOrganizationHelper. The tests also cover parceling at an older version, titles, languages,
 * required report items, sort order, equality and the merging of registration fields. ECGPSData is
 * built from a Location and parceled. JUnit 4 creates a new instance for each test, so the field
 * org is rebuilt each time and changes such as version = 4 do not carry over.
 */
package com.dorrono.elertssharedsdk;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.*;

import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.organization.*;
import com.dorrono.ecsdk.utils.*;
import com.google.gson.JsonParser;

import java.util.*;

import org.junit.Test;

public class ModelTest extends AppTest {
	/**
	 * Uses phone_title rather than phoneTitle, languages as one comma-separated string, and maps
	 * as a JSON string nested inside the JSON.
	 */
	private final ECOrganizationData org = (ECOrganizationData) ECUtils.getFromJSON(JsonParser.parseString("{'id': 5, 'phone_title': 'Desk',"
			+ " 'enablePanic': true, 'shortCode': 'm', 'allowedLanguages': 'en, fr', 'requireReportType': true, 'coords': {},"
			+ " 'report': {'items': [{'type': 'reportType', 'title': 'Kind'}, {'type': 'reportLocation', 'required': true},"
			+ " {'type': 'other', 'required': true}]}, 'registrationFields': [{'id': 1, 'name': 'Badge', 'value': 'B1'}],"
			+ " 'maps': '[{\"url\": \"http://maps/1\"}]', 'locations': [{}], 'geoFence': [{}], 'triggers': [{}]}"), ECOrganizationData.class);

	/**
	 * Writes the object, rewinds the parcel to position 0 so the creator reads from the start
	 * instead of the end, and returns the new copy.
	 */
	private static <T extends Parcelable> T parcel(Parcelable data, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	private static void assertSameOrg(ECOrganizationData copy) {
		assertEquals("Desk", copy.getPhoneTitle());
		assertEquals("Kind", copy.report.items.get(0).title);
		assertEquals("B1", copy.registrationFields.get(0).value);
		assertEquals("http://maps/1", copy.getMaps().get(0).url);
		// "en, fr" is split at the comma only, so the second language keeps its leading space.
		assertEquals(Arrays.asList("en", " fr"), copy.getAllowedLanguages());
		assertTrue(copy.enablePanic);
	}

	@Test
	public void organizationSurvivesParcelAndStorageUpToItsVersion() {
		assertSameOrg(org);
		assertSameOrg(parcel(org, ECOrganizationData.CREATOR));
		assertEquals(1, parcel(org, ECOrganizationData.CREATOR).locations.size());
		ECOrganizationHelper.setAppOrgs(app, Collections.singletonList(org));
		assertSameOrg(ECOrganizationHelper.getActiveOrg(app));

		// Parceled with version 4, the copy still has its maps but comes back with a null
		// shortCode and enablePanic false.
		org.version = 4;
		ECOrganizationData older = parcel(org, ECOrganizationData.CREATOR);
		assertEquals("http://maps/1", older.getMaps().get(0).url);
		assertNull(older.shortCode);
		assertFalse(older.enablePanic);
	}

	@Test
	public void titlesMapsRequiredTypesAndOrder() {
		// When both phoneTitle and phone_title are given, getPhoneTitle returns the phoneTitle
		// value; with no allowedLanguages the list is empty rather than null.
		ECOrganizationData other = (ECOrganizationData) ECUtils.getFromJSON(JsonParser.parseString("{'id': 3, 'phoneTitle': 'Main', 'phone_title': 'x'}"), ECOrganizationData.class);
		assertEquals("Main", other.getPhoneTitle());
		assertTrue(other.getAllowedLanguages().isEmpty());
		org.setupRequiredTypes();
		// Items start as reportType (no flag), reportLocation (required) and other (required);
		// after setupRequiredTypes they read true, false, true.
		assertEquals("true false true", org.report.items.get(0).required + " " + org.report.items.get(1).required + " " + org.report.items.get(2).required);
		List<ECOrganizationData> orgs = new ArrayList<>(Arrays.asList(org, new ECOrganizationData(9), other));
		Collections.sort(orgs);
		// Removing "Desk" from the printed list leaves the ids in the order 3, 5, 9.
		assertEquals("[null 3, null 5, null 9]", orgs.toString().replace("Desk", ""));
		// An organization built from id 5 alone equals the fully parsed one.
		assertEquals(new ECOrganizationData(5), org);
	}

	@Test
	public void registrationFieldsMergeOnlyForTheSameOrganization() {
		// JSON for organization 6 leaves organization 5's single field untouched.
		org.updateRegistrationFields(JsonParser.parseString("{'id': 6, 'registrationFields': [{'id': 2}]}").getAsJsonObject());
		assertEquals(1, org.registrationFields.size());
		org.updateRegistrationFields(JsonParser.parseString("{'id': 5, 'registrationFields': [{'id': 1, 'name': 'No.', 'value': 'X'}, {'id': 2}]}").getAsJsonObject());
		// For id 5, field 1 takes the new name "No." but keeps its value B1, and field 2 is added,
		// giving 2 fields.
		assertEquals("No. B1 2", org.registrationFields.get(0).name + " " + org.registrationFields.get(0).value + " " + org.registrationFields.size());
		ECRegistrationFieldData typed = new ECRegistrationFieldData();
		typed.id = 2;
		typed.value = "North";
		// Values are matched by field id: field 2 gets North, and field 1 keeps B1.
		org.copyRegistrationFieldValues(Collections.singletonList(typed));
		assertEquals("B1 North", org.registrationFields.get(0).value + " " + org.registrationFields.get(1).value);
		// Run on an organization built from an id alone; the test only requires that this does not
		// throw.
		new ECOrganizationData(9).copyRegistrationFieldValues(Collections.singletonList(typed));
	}

	@Test
	public void gpsDataFromLocationAndThroughParcel() {
		Location location = new Location("gps");
		location.setLatitude(42.35);
		location.setTime(1000);
		ECGPSData gps = parcel(new ECGPSData(location), ECGPSData.CREATOR);
		assertEquals(42.35, gps.lat, 0);
		assertEquals(new Date(1000), gps.timestamp);
		// A null location gives a timestamp of new Date(0) after the parcel copy.
		assertEquals(new Date(0), parcel(new ECGPSData(null), ECGPSData.CREATOR).timestamp);
	}
}
