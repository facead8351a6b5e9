package com.dorrono.ecsdk.utils;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;

/** Language rules that an organization sets. */
public class ECLocaleManager {
	public static boolean shouldRestrictLanguageIfNeeded(ECOrganizationData org) {
		return org != null && !org.getAllowedLanguages().isEmpty();
	}
}
