/*
 * Listens for community login events. On login to the default community, it registers a listener
 * for policy-change messages and schedules a storage retrieval of the meeting-provider
 * configuration as JSON. A change to the third-party meeting policy shows or hides the preference
 * page. The retrieved configuration is stored raw, sets the meeting URL only when none is stored
 * yet, and copies the custom-message settings from the matching provider entry. Logging out has no
 * effect.
 */
package com.hcl.sametime.meeting;

import com.ibm.collaboration.realtime.im.community.CommunityListenerAdapter;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.storage.RetrievalJob;
import com.ibm.collaboration.realtime.storage.StorageItem;
import com.ibm.collaboration.realtime.storage.StorageServiceEvent;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityLifeCycle extends CommunityListenerAdapter {
	private static final String CNAME = CommunityLifeCycle.class.getName();
	private static final Logger logger = Logger.getLogger(CNAME);

	@Override
	public void handleCommunityLoginEvent(final CommunityLoginEvent event) {
		switch (event.getType()) {
		case 1: // logged in
			loggedIn(event.getCommunityId());
			break;
		case 2: // logged out
			loggedOut(event.getCommunityId());
			break;
		// Any other event type is only logged at FINE level.
		default:
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("unhandled event [%d]", event.getType()));
			}
		}
	}

	private void loggedIn(final String communityId) {
		// Logins to communities other than the default one are ignored.
		if (CommunityUtil.isDefaultCommunity(communityId)) {
			MessageProcessor.getInstance().registerEventListener(MessageEventConstants.PolicyChanged,
					new MessageEventAdapter() {
						@Override
						public boolean handleMessageEvent(MessageEvent event) {
							if (event.matches(MessageEventConstants.PolicyChanged)) {
								handlePolicyChanged(event);
							}

							// True is returned for every event, whether or not it matched.
							return true;
						}
					});

			// On success the storage item selected by STORAGE_TYPE and STORAGE_KEY is passed to
			// handleStorageItem; on failure the event is only logged.
			new RetrievalJob(CommunityUtil.getCommunity(communityId),
					"Retrieve External Meeting Provider Configuration from default community") {
				@Override
				protected String getItemType() {
					return PreferenceConstants.STORAGE_TYPE;
				}

				@Override
				protected int getItemKey() {
					// Combined storage key flags
					return PreferenceConstants.STORAGE_KEY;
				}

				@Override
				protected void handleRetrievalSuccess(StorageServiceEvent event) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Got successful retrieval of external meeting provider configuration");
					}

					handleStorageItem(event.getStorageItem());
				}

				@Override
				protected void handleRetrievalFailure(StorageServiceEvent event) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Failure to retrieve external meeting provider configuration");
					}
				}
			}.schedule();
		}
	}

	private void loggedOut(final String communityId) {
	}

	private void handlePolicyChanged(MessageEvent event) {
		String policyKey = (String) event.getProperty("policyKey");
		Object policyValue = event.getProperty("policyValue");
		if (policyKey.equals("im.thirdPartyMeetingEnabled")) {
			// The page is shown only when the policy value is true and the VISIBLE preference is
			// also true; otherwise it is filtered. The value is cast to Boolean.
			if ((Boolean) policyValue
					&& LaunchMeetingPlugin.getDefault().getPluginPreferences().getBoolean(PreferenceConstants.VISIBLE)) {
				WorkbenchAdapter.getInstance().unfilterPreferencePage(LaunchMeetingPreferences.class.getName());
			} else {
				WorkbenchAdapter.getInstance().filterPreferencePage(LaunchMeetingPreferences.class.getName());
			}
		}
	}

	private void handleStorageItem(StorageItem storageItem) {
		String config = storageItem.getString();
		try {
			// Check for any configuration changes
			String existingConfig = LaunchMeetingPlugin.getDefault().getPluginPreferences().getString(PreferenceConstants.RAW_CONFIG_JSON);

			// Parse errors surface as IOException and are logged at WARNING level, leaving the
			// preferences as they were.
			JSONObject jsonConfig = JSONObject.parse(config);

			// A configuration without a meeting URL key is ignored entirely, including its raw
			// copy.
			if (jsonConfig.containsKey(PreferenceConstants.MEETING_URL)) {
				// Save updated configuration
				LaunchMeetingPlugin.getDefault().getPluginPreferences().setValue(PreferenceConstants.RAW_CONFIG_JSON, config);

				// Check previous provider config
				String existingMeetingUrl = LaunchMeetingPlugin.getDefault().getPluginPreferences()
						.getString(PreferenceConstants.MEETING_URL);

				String meetingUrl = (String) jsonConfig.get(PreferenceConstants.MEETING_URL);

				// Only apply updates if the existing config is not defined
				if (existingMeetingUrl == null || existingMeetingUrl.isEmpty()) {
					LaunchMeetingPlugin.getDefault().getPluginPreferences().setValue(PreferenceConstants.MEETING_URL, meetingUrl);

					Util.updateMeetingAction(meetingUrl, Util.hasProviderChanged(existingMeetingUrl, meetingUrl));
				}

				// Providers are matched against the URL in the retrieved configuration, not the
				// stored preference. Message settings therefore follow that provider even when an
				// existing URL was kept.
				if (jsonConfig.containsKey(PreferenceConstants.PROVIDERS_ARRAY)) {
					JSONArray providers = (JSONArray) jsonConfig.get(PreferenceConstants.PROVIDERS_ARRAY);
					for (Object o : providers) {
						if (o instanceof JSONObject) {
							JSONObject provider = (JSONObject) o;
							if (meetingUrl.equals(provider.get(PreferenceConstants.PROVIDER_KEY))) {
								// The flag is read through toString, so Boolean true or the text
								// "true" in any case counts. It is still false when no invite
								// message is present, for example a flag of "TRUE" with no
								// message.
								boolean useCustomMessage = provider.containsKey(PreferenceConstants.USE_CUSTOM_MESSAGE)
										&& Boolean.valueOf(provider.get(PreferenceConstants.USE_CUSTOM_MESSAGE).toString())
										&& provider.containsKey(PreferenceConstants.INVITE_MESSAGE);
								LaunchMeetingPlugin.getDefault().getPluginPreferences().setValue(PreferenceConstants.USE_CUSTOM_MESSAGE,
										useCustomMessage);
								if (provider.containsKey(PreferenceConstants.INVITE_MESSAGE)) {
									String message = (String) provider.get(PreferenceConstants.INVITE_MESSAGE);
									LaunchMeetingPlugin.getDefault().getPluginPreferences().setValue(PreferenceConstants.INVITE_MESSAGE,
											message);
								}
								// The first provider whose key matches wins, and later entries are
								// not examined.
								break;
							}
						}
					}
				}

				// Preferences are saved only when the raw JSON text differs from the stored raw
				// text. Identical text skips the save even though values were set above.
				if (!config.equals(existingConfig)) {
					LaunchMeetingPlugin.getDefault().savePluginPreferences();
				}
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING))
				logger.log(Level.WARNING, "Failed to parse config string", e);
		}
	}
}
