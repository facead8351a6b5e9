package com.dorrono.elertssharedsdk.utility;

/** Names of analytics events and their attributes. */
public class ECAnalytics {
	public static final String OPEN_APP_LINK = "open_app_link";
	public static final String PARAMS_URL = "url";
}
