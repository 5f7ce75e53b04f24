/*
 * Tests the Preferences page by reaching into its private widgets. It covers loading the stored
 * values, URL validation and restore defaults. It also covers saving, which writes the store,
 * updates the action in open chats and writes a merged provider configuration to server storage.
 */
package com.hcl.sametime.meeting;

import static com.hcl.sametime.meeting.PreferenceConstants.*;
import static org.junit.Assert.*;

import com.hcl.sametime.meeting.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class PreferencesTest extends MeetingTestCase {

	/**
	 * setSelection fires no selection event, so the listeners are notified by hand to make the
	 * page react as it would to a click.
	 */
	static void uncheck(Button button) {
		button.setSelection(false);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Saves a meeting URL from the Preferences page, as a user does. */
	static void saveUrl(String url) throws Exception {
		PreferenceDialog dialog = openPreferences();
		ui(() -> {
			((Text) field(dialog.getSelectedPage(), "meetingUrlText")).setText(url);
			pressOk(dialog);
			return null;
		});
		// Joins the jobs after OK so that the save to server storage is finished before the caller
		// reads it.
		joinJobs();
	}

	@Test
	public void pageLoadsValidatesAndSaves() throws Exception {
		String oldUrl = url("/old"), newUrl = url("/new");
		store.setValue(MEETING_URL, oldUrl);
		login();
		ImChatWindowHandler chat = openChat("carol");
		PreferenceDialog dialog = openPreferences();
		ui(() -> {
			LaunchMeetingPreferences page = (LaunchMeetingPreferences) dialog.getSelectedPage();
			Text urlText = field(page, "meetingUrlText");
			assertEquals(oldUrl, urlText.getText());
			assertTrue(((Button) field(page, "enableFeature")).getSelection());
			assertEquals(Messages.launchMessageDefault, ((Text) field(page, "meetingInviteMessageText")).getText());
			// A space in the URL makes the page invalid and shows the invalid-URL message.
			urlText.setText("http://bad url");
			assertFalse(page.isValid());
			assertEquals(Messages.prefsLaunchMeetingUrlInvalidLabel, page.getErrorMessage());
			urlText.setText(newUrl);
			// Unchecking the feature and pressing OK saves ENABLED false, which the toolbar item
			// of the chat opened before shows as disabled.
			uncheck(field(page, "enableFeature"));
			pressOk(dialog);
			return null;
		});
		joinJobs();
		assertEquals(newUrl, store.getString(MEETING_URL));
		assertFalse(store.getBoolean(ENABLED));
		assertFalse(ui(() -> chat.getToolBarManager().getControl().getItem(0).getEnabled()));
		// The stored file carries the new URL, and RAW_CONFIG_JSON holds the same text as the
		// file.
		assertEquals(newUrl, JSONObject.parse(readStored()).get(MEETING_URL));
		assertEquals(readStored(), store.getString(RAW_CONFIG_JSON));
	}

	@Test
	public void restoreDefaultsShowsTheDefaults() throws Exception {
		store.setValue(ENABLED, false);
		store.setValue(MEETING_URL, url("/saved"));
		store.setValue(USE_CUSTOM_MESSAGE, true);
		store.setValue(INVITE_MESSAGE, "Saved text");
		PreferenceDialog dialog = openPreferences();
		ui(() -> {
			LaunchMeetingPreferences page = (LaunchMeetingPreferences) dialog.getSelectedPage();
			// performDefaults puts the default values into the widgets: feature on, URL empty,
			// custom message off, default invite text.
			page.performDefaults();
			assertTrue(((Button) field(page, "enableFeature")).getSelection());
			assertEquals("", ((Text) field(page, "meetingUrlText")).getText());
			assertFalse(((Button) field(page, "enableCustomInviteMessage")).getSelection());
			assertEquals(Messages.launchMessageDefault, ((Text) field(page, "meetingInviteMessageText")).getText());
			return null;
		});
	}

	@Test
	public void urlValidation() throws Exception {
		// With no meeting URL set, the field starts with ROOT_URL, and that text does not pass
		// validation.
		store.setValue(ROOT_URL, "https://root.test/");
		PreferenceDialog dialog = openPreferences();
		ui(() -> {
			LaunchMeetingPreferences page = (LaunchMeetingPreferences) dialog.getSelectedPage();
			Text urlText = field(page, "meetingUrlText");
			assertEquals("https://root.test/", urlText.getText());
			assertFalse(page.isValid());
			// Rejected: a non-http scheme, no scheme, a space and a non-numeric port. Accepted: an
			// empty field and an https URL.
			String[] invalid = { "ftp://meet.test/room", "meet.test/room", "http://meet.test/a room", "http://meet.test:x/" };
			for (String text : invalid) {
				urlText.setText(text);
				assertFalse(text, page.isValid());
			}
			for (String text : new String[] { "", "https://meet.test/room" }) {
				urlText.setText(text);
				assertTrue(text, page.isValid());
			}
			// An invalid URL no longer blocks the page once the feature is unchecked.
			urlText.setText("ftp://meet.test/room");
			uncheck(field(page, "enableFeature"));
			assertTrue(page.isValid());
			return null;
		});
	}

	@Test
	public void saveMergesTheProviderEntries() throws Exception {
		String oldUrl = url("/old"), newUrl = url("/new"), otherUrl = url("/other");
		store.setValue(MEETING_URL, oldUrl);
		// The old configuration has an extra key and four provider entries: one for the old URL,
		// the string 'note', one for the new URL and one for another URL.
		store.setValue(RAW_CONFIG_JSON, json("{'meetingUrl':'" + oldUrl + "','extra':1,'providers':[{'meetingUrl':'"
				+ oldUrl + "'},'note',{'meetingUrl':'" + newUrl + "'},{'meetingUrl':'" + otherUrl + "'}]}"));
		// After the save the entries for both the old and the new URL are gone. 'note' and the
		// other provider keep their order, and a fresh entry for the new URL with the default
		// message settings is added last, so four entries become three.
		saveUrl(newUrl);
		JSONObject stored = JSONObject.parse(readStored());
		assertEquals(newUrl, stored.get(MEETING_URL));
		assertEquals(1, stored.get("extra"));
		JSONArray providers = (JSONArray) stored.get(PROVIDERS_ARRAY);
		assertEquals(3, providers.size());
		assertEquals("note", providers.get(0));
		assertEquals(otherUrl, ((JSONObject) providers.get(1)).get(PROVIDER_KEY));
		JSONObject added = (JSONObject) providers.get(2);
		assertEquals(newUrl, added.get(PROVIDER_KEY));
		assertEquals(false, added.get(USE_CUSTOM_MESSAGE));
		assertEquals(Messages.launchMessageDefault, added.get(INVITE_MESSAGE));

		// When the raw JSON cannot be parsed, the save starts from nothing: two top-level keys,
		// the meeting URL and the providers, with a single provider entry.
		store.setValue(RAW_CONFIG_JSON, "{not json");
		saveUrl(oldUrl);
		stored = JSONObject.parse(readStored());
		assertEquals(2, stored.size());
		assertEquals(1, ((JSONArray) stored.get(PROVIDERS_ARRAY)).size());
	}
}
