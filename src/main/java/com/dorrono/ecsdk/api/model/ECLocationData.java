package com.dorrono.ecsdk.api.model;

import java.io.Serializable;

/** An organization's location; Serializable, so Parcel.readList works with a null class loader. */
public class ECLocationData implements Serializable {
}
