package com.dorrono.ecsdk.api.model;

/** A failed call: its message and, where known, the HTTP status or another code (0 when none). */
public class ECError {
	public String errorMessage;
	public int code;

	public ECError(String errorMessage) {
		this(errorMessage, 0);
	}

	public ECError(String errorMessage, int code) {
		this.errorMessage = errorMessage;
		this.code = code;
	}
}
