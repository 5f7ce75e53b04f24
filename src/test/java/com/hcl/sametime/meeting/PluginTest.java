/*
 * Checks the plug-in's state after start-up and how a login takes the provider configuration
 * stored on the server. It covers the preference defaults, the choice of the provider entry, the
 * rejection of empty or unparsable configurations, and the host's meeting policy removing or
 * restoring the Preferences page.
 */
package com.hcl.sametime.meeting;

import static com.hcl.sametime.meeting.PreferenceConstants.*;
import static org.junit.Assert.*;

import com.hcl.sametime.meeting.strings.Messages;

import host.HostApplication;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginTest extends MeetingTestCase {

	@Test
	public void startActivatesPluginWithDefaults() {
		assertEquals(Bundle.ACTIVE, LaunchMeetingPlugin.getDefault().getBundle().getState());
		assertTrue(store.getDefaultBoolean(ENABLED));
		assertTrue(store.getDefaultBoolean(VISIBLE));
		assertEquals("", store.getDefaultString(MEETING_URL));
		assertEquals(1000L, store.getDefaultLong(LAUNCH_MEETING_DELAY));
		assertEquals(Messages.launchMessageDefault, store.getDefaultString(INVITE_MESSAGE));
		assertFalse(store.getDefaultBoolean(USE_CUSTOM_MESSAGE));
	}

	@Test
	public void loginTakesTheStoredConfiguration() throws Exception {
		String url = url("/team");
		// Two providers are listed. The one whose meetingUrl matches the top-level meetingUrl
		// supplies the message settings, so the other's useCustomMessage false is not taken.
		storeOnServer(json("{'meetingUrl':'" + url + "','providers':[{'meetingUrl':'" + url("/other")
				+ "','useCustomMessage':false},{'meetingUrl':'" + url + "','useCustomMessage':true,'inviteMessage':'Join us'}]}"));
		login();
		assertEquals(url, store.getString(MEETING_URL));
		assertTrue(store.getBoolean(USE_CUSTOM_MESSAGE));
		assertEquals("Join us", store.getString(INVITE_MESSAGE));
	}

	@Test
	public void storedConfigurationRules() throws Exception {
		// Neither an empty providers list nor truncated JSON is kept: RAW_CONFIG_JSON stays empty
		// after each login.
		storeOnServer(json("{'providers':[]}"));
		login();
		assertEquals("", store.getString(RAW_CONFIG_JSON));
		storeOnServer("{'meetingUrl'");
		login();
		assertEquals("", store.getString(RAW_CONFIG_JSON));

		String localUrl = url("/mine"), serverUrl = url("/team");
		String config = json("{'meetingUrl':'" + serverUrl + "','providers':[{'meetingUrl':'" + serverUrl
				+ "','useCustomMessage':'TRUE','inviteMessage':'Hi'}]}");
		// A meeting URL the user already set wins over the server's. The raw JSON is still kept
		// and the matching provider's settings still apply, with the string 'TRUE' read as true.
		store.setValue(MEETING_URL, localUrl);
		storeOnServer(config);
		login();
		assertEquals(localUrl, store.getString(MEETING_URL));
		assertEquals(config, store.getString(RAW_CONFIG_JSON));
		assertTrue(store.getBoolean(USE_CUSTOM_MESSAGE));
		assertEquals("Hi", store.getString(INVITE_MESSAGE));
	}

	@Test
	public void policyHidesAndShowsThePreferencePage() throws Exception {
		login();
		PreferenceManager preferences = PlatformUI.getWorkbench().getPreferenceManager();
		ui(() -> {
			// Posted on the display thread: false removes the plug-in's page from the preference
			// manager, and true puts it back.
			HostApplication.postMeetingPolicy(false);
			assertNull(preferences.find(ID));
			HostApplication.postMeetingPolicy(true);
			assertNotNull(preferences.find(ID));
			return null;
		});
	}
}
