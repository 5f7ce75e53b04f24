/*
 * Registers default preference values in the plugin's store; MEETING_URL defaults to empty, which
 * the preference page replaces with ROOT_URL when shown.
 */
package com.hcl.sametime.meeting;

import com.hcl.sametime.meeting.strings.Messages;

import java.util.UUID;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public PreferenceInitializer() {
	}

	public void initializeDefaultPreferences() {
		IPreferenceStore store = LaunchMeetingPlugin.getDefault().getPreferenceStore();		
		store.setDefault(PreferenceConstants.ENABLED, true);
		store.setDefault(PreferenceConstants.VISIBLE, true);
		store.setDefault(PreferenceConstants.MEETING_URL, "");
		store.setDefault(PreferenceConstants.LAUNCH_MEETING_DELAY, 1000L);
		store.setDefault(PreferenceConstants.INVITE_MESSAGE, Messages.launchMessageDefault);
		store.setDefault(PreferenceConstants.USE_CUSTOM_MESSAGE, false);
		
	}	
	
	/**
	 * Every ${random} gets the same 32-character hex string from one call, and every ${input}
	 * placeholder is removed.
	 */
	private static String buildMeetingUrl(String property) {
		return property.replaceAll("\\$\\{random\\}", generateRandomString()).replaceAll("\\$\\{input\\}", "");		
	}
	
	private static String generateRandomString() {
		// Dropping the four hyphens turns the 36-character UUID text into 32 hex digits.
		return UUID.randomUUID().toString().replaceAll("-", "");		
	}	
	
}
