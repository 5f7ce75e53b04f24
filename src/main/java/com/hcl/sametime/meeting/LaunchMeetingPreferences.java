/*
 * Builds the preference page for launching meetings through an external provider, backed by the
 * plugin's preference store. createContents builds the widgets, fills them from stored values and
 * registers them with the managed store, and checkState keeps page validity and widget enabled
 * states in step with every checkbox change or keystroke. performOk writes the widget values back,
 * asks Util to refresh the meet chat action, and, when the URL, provider host or invite settings
 * changed, schedules a StorageJob that merges the settings into the raw JSON config and saves it
 * to the default community's storage. getConfigAsJson reads the values performOk has just stored,
 * so the store must be written before that job runs.
 */
package com.hcl.sametime.meeting;

import com.hcl.sametime.meeting.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.storage.StorageItem;
import com.ibm.collaboration.realtime.storage.StorageJob;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;
import com.ibm.collaboration.realtime.ui.managedprefs.UIPreferencePair;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LaunchMeetingPreferences extends PreferencePage implements IWorkbenchPreferencePage {
	
	private static final Logger logger = Logger.getLogger(LaunchMeetingPreferences.class.getName());
	
	static final Pattern URL_PATTERN = Pattern.compile("^https?://.*");

	private Button enableFeature;
	private Text meetingUrlText;
	private Button enableCustomInviteMessage;
	private Text meetingInviteMessageText;
	private Link meetingUrlHelpLink;
	
	/**
	 * Every getPreferenceStore call in this page goes to the plugin store set here, the same store
	 * PreferenceInitializer fills with defaults.
	 */
	public LaunchMeetingPreferences() {
		super(Messages.prefsLaunchMeeting);
		setPreferenceStore(LaunchMeetingPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setBackground(parent.getBackground());
				
		FormLayout layout = new FormLayout();
		layout.marginWidth = 10;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A read-only wrapping Text serves as the intro label, so long text wraps to the width
		// given by its left and right attachments.
		Text label = new Text(container, SWT.WRAP | SWT.READ_ONLY);
		label.setBackground(container.getBackground());
		label.setText(Messages.prefsLaunchMeetingLabel);
		
		enableFeature = new Button(container, SWT.CHECK);		
		enableFeature.setText(Messages.prefsLaunchMeetingEnabled);
		enableFeature.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isEnabled = enableFeature.getSelection();
				meetingUrlText.setEnabled(isEnabled);
				// checkState re-derives page validity and the enabled state of all three dependent
				// widgets from this selection.
				checkState();
			}
			
		});

		Label meetingUrlLabel = new Label(container, SWT.NONE);		
		meetingUrlLabel.setText(Messages.prefsLaunchMeetingUrlLabel);

		meetingUrlText = new Text(container, SWT.BORDER);
		// Add a modification listener to check if the URL is valid
		meetingUrlText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkState();
			}
		});		
		
		enableCustomInviteMessage = new Button(container, SWT.CHECK);		
		enableCustomInviteMessage.setText(Messages.prefsLaunchMeetingCustomInviteLabel);
		enableCustomInviteMessage.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean isEnabled = enableFeature.getSelection();
				meetingInviteMessageText.setEnabled(isEnabled);
				// checkState then sets the message field's enabled state from both checkboxes,
				// replacing the value set just above.
				checkState();
			}
			
		});
		
		Label inviteMessageLabel = new Label(container, SWT.NONE);		
		inviteMessageLabel.setText(Messages.prefsLaunchMeetingInviteMessageLabel);
		
		meetingInviteMessageText = new Text(container, SWT.BORDER);
		// Add a modification listener to check if the text is valid
		meetingInviteMessageText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkState();
			}
		});
		
		meetingUrlHelpLink = new Link(container, SWT.NONE);
		meetingUrlHelpLink.setText(Messages.prefsLaunchMeetingHelpLabel);
		meetingUrlHelpLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The help URL is read at click time, so a value changed in the store after the
				// page opened is still used.
				String helpLink = getPreferenceStore().getString(PreferenceConstants.HELP_URL);
				ExplorerWindow.launchBrowser(helpLink, helpLink);
			}
			
		});
				 
		// Each control's top is attached to the control above it, so inserting a widget means
		// updating the top attachment of the one below.
		FormData labelFormData = new FormData();
		labelFormData.top = new FormAttachment(0);
		labelFormData.left = labelFormData.top;
		labelFormData.right = new FormAttachment(100);
		label.setLayoutData(labelFormData);
		
		FormData featureData = new FormData();
		featureData.top = new FormAttachment(label, 15, SWT.BOTTOM);
		featureData.left = new FormAttachment(0);
		featureData.right = new FormAttachment(100);		
		enableFeature.setLayoutData(featureData);
		
		FormData labelData = new FormData();
		labelData.top = new FormAttachment(enableFeature, 10, SWT.BOTTOM);
		labelData.left = new FormAttachment(0);
		meetingUrlLabel.setLayoutData(labelData);
		
		FormData urlData = new FormData();
		// Attaching the top to the label's center keeps the field vertically centered on its label
		// rather than aligned to its top edge.
		urlData.top = new FormAttachment(meetingUrlLabel, 0, SWT.CENTER);
		urlData.left = new FormAttachment(meetingUrlLabel, 10);
		urlData.right = new FormAttachment(100);		
		meetingUrlText.setLayoutData(urlData);
		
		FormData customInviteData = new FormData();
		customInviteData.top = new FormAttachment(meetingUrlText, 10, SWT.BOTTOM);
		customInviteData.left = new FormAttachment(0);
		customInviteData.right = new FormAttachment(100);		
		enableCustomInviteMessage.setLayoutData(customInviteData);
		
		FormData inviteMessageData = new FormData();
		inviteMessageData.top = new FormAttachment(enableCustomInviteMessage, 10, SWT.BOTTOM);
		inviteMessageData.left = new FormAttachment(0);
		inviteMessageLabel.setLayoutData(inviteMessageData);
		
		FormData inviteMessageTextData = new FormData();
		inviteMessageTextData.top = new FormAttachment(inviteMessageLabel, 0, SWT.CENTER);
		inviteMessageTextData.left = new FormAttachment(inviteMessageLabel, 5);
		inviteMessageTextData.right = new FormAttachment(100);		
		meetingInviteMessageText.setLayoutData(inviteMessageTextData);
		
		FormData linkData = new FormData();
		linkData.top = new FormAttachment(inviteMessageLabel, 10, SWT.BOTTOM);
		linkData.left = new FormAttachment(0);
		linkData.right = new FormAttachment(100);		
		meetingUrlHelpLink.setLayoutData(linkData);
		
		boolean isEnabled = getPreferenceStore().getBoolean(PreferenceConstants.ENABLED); 
		enableFeature.setSelection(isEnabled);
		
		String meetingUrl = getPreferenceStore().getString(PreferenceConstants.MEETING_URL);
		// An empty stored URL falls back to ROOT_URL, but isValidUrl rejects text equal to
		// ROOT_URL, so with the feature on and a non-empty root URL the page opens invalid until
		// the URL is edited.
		if (meetingUrl.isEmpty()) {
			meetingUrl = getPreferenceStore().getString(PreferenceConstants.ROOT_URL);
		}
		
		meetingUrlText.setText(meetingUrl);
		
		String inviteMessage = getPreferenceStore().getString(PreferenceConstants.INVITE_MESSAGE); 
				
		meetingInviteMessageText.setText(inviteMessage);
		
		boolean useCustomInvite = getPreferenceStore().getBoolean(PreferenceConstants.USE_CUSTOM_MESSAGE);
		enableCustomInviteMessage.setSelection(useCustomInvite);
		
		// Runs only after every widget holds its stored value, so validity, enabled states and
		// help link visibility match them when the page is shown.
		checkState();
		
		// Register the individual widgets with the managed preference store
		LaunchMeetingPlugin.getDefault().getManagedPreferenceStore().setEditable(createWidgetPrefList());
		return container;
	}

	/**
	 * Previous values are read before any setValue so the change checks below compare old against
	 * new; reversing that order would make every change look unchanged.
	 */
	@Override
	public boolean performOk() {
		
		String previousValue = getPreferenceStore().getString(PreferenceConstants.MEETING_URL);
		String previousCustomMessage = getPreferenceStore().getString(PreferenceConstants.INVITE_MESSAGE);
		boolean previousUseCustomMessage = getPreferenceStore().getBoolean(PreferenceConstants.USE_CUSTOM_MESSAGE);
		
		boolean isEnabled = enableFeature.getSelection();
		// The URL is trimmed before storing, while the invite message is stored exactly as typed.
		String meetingUrl = meetingUrlText.getText().trim();
		
		getPreferenceStore().setValue(PreferenceConstants.ENABLED, isEnabled);
		getPreferenceStore().setValue(PreferenceConstants.MEETING_URL, meetingUrl);
		
		boolean useCustomInviteMessage = enableCustomInviteMessage.getSelection();
		String inviteMessage = meetingInviteMessageText.getText();

		getPreferenceStore().setValue(PreferenceConstants.USE_CUSTOM_MESSAGE, useCustomInviteMessage);
		// With the custom message off the stored message is left as it was, so turning it back on
		// later brings back the earlier text.
		if (useCustomInviteMessage) {
			getPreferenceStore().setValue(PreferenceConstants.INVITE_MESSAGE, inviteMessage);
		}

		// Util.hasProviderChanged compares only hosts and treats a URL that fails to parse, such
		// as an empty one, as a change.
		boolean providerChanged = Util.hasProviderChanged(previousValue, meetingUrl);

		// Example: switching the custom message on counts as a change even with the same text;
		// with it on, editing "Join" to "Join now" counts too; with it off, text edits are
		// ignored.
		boolean inviteMessageChanged = (previousUseCustomMessage != useCustomInviteMessage) 
				|| (useCustomInviteMessage && !previousCustomMessage.equals(inviteMessage));
		
		// The favicon is reloaded only when the host changed and the managed store still lets
		// FAVICON_URL be edited.
		boolean iconNeedsLoading = providerChanged && 
				LaunchMeetingPlugin.getDefault().getManagedPreferenceStore().isEditable(PreferenceConstants.FAVICON_URL);
		
		// Runs in a background job and refreshes the meet action in open chats whether or not the
		// provider changed.
		Util.updateMeetingAction(meetingUrl, iconNeedsLoading);
		
		// Only store the meeting configuration if something relevant has changed.
		if (providerChanged || inviteMessageChanged || !meetingUrl.equals(previousValue)) {

			// Store the updated meeting provider config to the default community's storage
			StorageJob storeJob = new StorageJob(CommunityUtil.getDefaultCommunity(), "Store External Meeting Provider Configuration with default community") {
				@Override
				protected String getItemType() {
					return PreferenceConstants.STORAGE_TYPE;
				}

				@Override
				protected int getItemKey() {
					return PreferenceConstants.STORAGE_KEY;
				}
				
				@Override
				protected StorageItem getStorageItem() { 
					// getConfigAsJson reads MEETING_URL from the store, already updated above,
					// while previousValue still holds the URL from before this save, so provider
					// entries for both are replaced.
					final String rawJson = getConfigAsJson(previousValue).toString();
					
					// Make sure we store the modified raw JSON back into the
					// preferences storage. This way we don't lose any new or
					// modified information from the config json when the user
					// just makes a change to the meeting URL in the 
					// preferences pane.
					getPreferenceStore().setValue(PreferenceConstants.RAW_CONFIG_JSON, rawJson);
					
					return new StorageItem(PreferenceConstants.STORAGE_KEY, getStorageBytes(rawJson));
				}
				
				protected byte[] getStorageBytes(String json) {
					ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
					DataOutput out = new DataOutputStream(byteArray);
                
					// Store into the byte array output stream
					try {
						// writeUTF writes a two-byte length prefix and modified UTF-8, so JSON
						// whose encoded form exceeds 65535 bytes throws UTFDataFormatException,
						// which is logged here.
						out.writeUTF(json);
					} catch (IOException e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.log(Level.WARNING, "Failed to write attribute data", e);
						}
					}

					return byteArray.toByteArray();					
				}
				
			};
			
			// The job runs asynchronously; performOk returns without waiting for the save to
			// finish.
			storeJob.schedule();
		}
		
		return super.performOk();
	}

	/**
	 * Only the widgets change here; nothing reaches the store until performOk runs.
	 */
	@Override
	protected void performDefaults() {
		
		boolean isEnabled = getPreferenceStore().getDefaultBoolean(PreferenceConstants.ENABLED); 
		enableFeature.setSelection(isEnabled);
		
		String meetingUrl = getPreferenceStore().getDefaultString(PreferenceConstants.MEETING_URL);
		if (meetingUrl.isEmpty()) {
			// The fallback uses the current ROOT_URL value, not its default, the same way
			// createContents does.
			meetingUrl = getPreferenceStore().getString(PreferenceConstants.ROOT_URL);
		}
		
		meetingUrlText.setText(meetingUrl);
		meetingInviteMessageText.setText(getPreferenceStore().getDefaultString(PreferenceConstants.INVITE_MESSAGE));
		enableCustomInviteMessage.setSelection(getPreferenceStore().getDefaultBoolean(PreferenceConstants.USE_CUSTOM_MESSAGE));
		checkState();
		
		super.performDefaults();
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}
	
	// Pairs each editable widget with the preference key it controls
	private List<UIPreferencePair> createWidgetPrefList() {
		List<UIPreferencePair> prefList = new ArrayList<UIPreferencePair>();
		prefList.add(new UIPreferencePair(enableFeature, PreferenceConstants.ENABLED));
		prefList.add(new UIPreferencePair(meetingUrlText, PreferenceConstants.MEETING_URL));
		prefList.add(new UIPreferencePair(enableCustomInviteMessage, PreferenceConstants.USE_CUSTOM_MESSAGE));
		prefList.add(new UIPreferencePair(meetingInviteMessageText, PreferenceConstants.INVITE_MESSAGE));		
		return prefList;
	}
	
	// Validates the fields for the preference page
	private void checkState() {
		// The page is valid whenever the feature is off, so any URL text is accepted while it is
		// disabled.
		boolean isEnabled = enableFeature.getSelection();
		boolean validUrl = !isEnabled || isValidUrl(meetingUrlText.getText());
		setValid(validUrl);
		
		meetingUrlText.setEnabled(isEnabled);
		enableCustomInviteMessage.setEnabled(isEnabled);
		// The message field is editable only when both the feature and the custom message boxes
		// are checked.
		meetingInviteMessageText.setEnabled(isEnabled && enableCustomInviteMessage.getSelection());
		
		String helpLink = getPreferenceStore().getString(PreferenceConstants.HELP_URL);
		// The link shows only once a non-empty help URL is stored.
		meetingUrlHelpLink.setVisible(helpLink != null && !helpLink.isEmpty());
	}
	
	@Override
	public void setValid(boolean b) {
		// Clearing the message with null on valid input keeps the error banner in step with the
		// valid flag.
		setErrorMessage(b ? null : Messages.prefsLaunchMeetingUrlInvalidLabel);
		super.setValid(b);
	}
	
	/**
	 * Returns true for null, empty or blank text, so clearing the URL field keeps the page valid.
	 */
	private boolean isValidUrl(String meetingUrl) {			
		boolean valid = true;
		
		// An empty string is also a valid state.
		if (meetingUrl == null || meetingUrl.trim().isEmpty()) {
			return valid;
		}
			
		String rootUrl = getPreferenceStore().getString(PreferenceConstants.ROOT_URL);
			
		// Text equal to ROOT_URL is rejected and the scheme must be http or https; the root
		// comparison uses the untrimmed text, so a trailing space makes it differ.
		valid = !rootUrl.equals(meetingUrl) & 
			URL_PATTERN.matcher(meetingUrl).matches();
		
		if (valid) {
			// We have a valid URL pattern starting with http(s), however, if it is invalid the following will result in an exception
			try {
				new URI(meetingUrl);
				new URL(meetingUrl);
			} catch (Exception e) {
				valid = false;
			}
		}

		return valid;
	}	
	
    /**
     * Merges the current settings into the stored raw JSON: the top-level meetingUrl is
     * overwritten and the providers array ends with one entry for the current URL.
     */
    private JSONObject getConfigAsJson(String previousUrl) {
    	
    	JSONObject json;
    	String rawConfig = getPreferenceStore().getString(PreferenceConstants.RAW_CONFIG_JSON);
    	
    	if (rawConfig == null) {
    		json = new JSONObject();
    	} else {
        	try {
    			// Text that fails to parse is replaced by an empty object, so its earlier contents
    			// are dropped from the saved config.
    			json = JSONObject.parse(rawConfig);
    		} catch (IOException e) {
    			json = new JSONObject();
    			if (logger.isLoggable(Level.WARNING)) {
    				logger.log(Level.WARNING, "Failed to parse config string", e);
    			}
    		}
    	}
    	
    	// Read from the store rather than the widget, so this is the trimmed URL performOk has
    	// stored.
    	String meetingUrl = getPreferenceStore().getString(PreferenceConstants.MEETING_URL);
    	
    	// Store the current stored value into the config file for simple future access
    	json.put(PreferenceConstants.MEETING_URL, meetingUrl);
		
    	// PROVIDER_KEY and MEETING_URL share one key string, so the next save finds this entry by
    	// the same lookup used for removal.
    	JSONObject customProviderJson = new JSONObject();
    	customProviderJson.put(PreferenceConstants.MEETING_URL, meetingUrl);
    	
    	customProviderJson.put(PreferenceConstants.USE_CUSTOM_MESSAGE, getPreferenceStore().getBoolean(PreferenceConstants.USE_CUSTOM_MESSAGE));
    	customProviderJson.put(PreferenceConstants.INVITE_MESSAGE, getPreferenceStore().getString(PreferenceConstants.INVITE_MESSAGE));
    	
		// Replace any existing provider entry matching either the old URL or new URL
		JSONArray providers = (JSONArray) json.get(PreferenceConstants.PROVIDERS_ARRAY);
    	if (providers != null) {
    		
    		// Iterate over a copy so entries can be removed from the original array
    		final List<JSONObject> providerList = new ArrayList<JSONObject>(providers);
    		for (Object obj : providerList) {
    			
    			if (obj instanceof JSONObject) {
    				JSONObject provider = (JSONObject) obj;
    				// Example: providers [A, B, C] with previous URL A and new URL C ends as [B,
    				// C'], where C' is the fresh entry; elements that are not JSON objects are
    				// kept.
    				if (previousUrl.equals(provider.get(PreferenceConstants.PROVIDER_KEY)) || 
    						meetingUrl.equals(provider.get(PreferenceConstants.PROVIDER_KEY))) {
    					// Remove any providers that match either the old or new url
    					providers.remove(obj);
    				}
    			}
    		}

    		providers.add(customProviderJson);
    		json.put(PreferenceConstants.PROVIDERS_ARRAY, providers);
    		
    	} else {
    		JSONArray providerArray = new JSONArray(1);
    		providerArray.add(customProviderJson);
    		
    		json.put(PreferenceConstants.PROVIDERS_ARRAY, providerArray);
    	}    	
      	
    	return json;
    }
}
