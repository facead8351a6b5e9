package com.dorrono.ecsdk.api.model.organization;

import java.io.Serializable;

/** An organization's trigger; carried through Parcel.writeList as a Serializable. */
public class ECTriggerData implements Serializable {
}
