package com.dorrono.ecsdk.api;

import com.dorrono.ecsdk.api.model.ECError;

/** Callbacks of one server call; ECSDK calls them on the main looper. */
public interface ECAPIListener<T> {
	void onAPIProgress(long soFar, long total);

	void onAPICompleted(T apiData);

	void onAPIError(ECError error);
}
