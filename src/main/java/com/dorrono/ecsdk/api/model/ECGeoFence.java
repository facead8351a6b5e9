package com.dorrono.ecsdk.api.model;

import java.io.Serializable;

/** An organization's geofence; carried through Parcel.writeList as a Serializable. */
public class ECGeoFence implements Serializable {
}
