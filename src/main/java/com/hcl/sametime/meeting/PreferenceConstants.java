/*
 * Holds the string keys shared by the preference store, the raw config JSON and its provider
 * entries, plus the type and numeric key of the server-side storage item.
 */
package com.hcl.sametime.meeting;

public class PreferenceConstants {
	
	// Server-side storage item
	public static final int STORAGE_KEY = 8196;
	public static final String STORAGE_TYPE = "externalMeetingProviderConfig";	
	
	//Preference Constants
	public static final String ID = "com.hcl.sametime.meeting.LaunchMeetingPreferences";
	
	public static final String ENABLED = "isEnabled";
	public static final String VISIBLE = "isVisible";
	public static final String MEETING_URL = "meetingUrl";
	public static final String ROOT_URL = "rootUrl";
	public static final String FAVICON_URL = "faviconUrl";
	public static final String LAUNCH_MEETING_DELAY = "launchMeetingDelay";
	public static final String USE_CUSTOM_MESSAGE = "useCustomMessage";
	public static final String INVITE_MESSAGE = "inviteMessage";
	public static final String HELP_URL = "helpUrl";
	
	public static final String RAW_CONFIG_JSON = "rawConfigJson";
	
	public static final String PROVIDERS_ARRAY = "providers";
	/**
	 * Same value as MEETING_URL, so provider entries in the JSON are matched on their meetingUrl
	 * field.
	 */
	public static final String PROVIDER_KEY = "meetingUrl";

}
