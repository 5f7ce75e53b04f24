package com.hcl.sametime.meeting;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatController;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.util.NetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class Util {
	
	private static final Logger logger = Logger.getLogger(Util.class.getName());
	
	/**
	 * Matches whole link tags, and rel and href are then searched inside each match. Only
	 * double-quoted attribute values are recognised.
	 */
	static final Pattern LINK_PATTERN = Pattern.compile("<link[^<>]+>"); //$NON-NLS-1$
	static final Pattern REL_WITHIN_LINK_PATTERN = Pattern.compile("rel=\"(shortcut icon|icon)\""); //$NON-NLS-1$
	static final Pattern HREF_WITHIN_LINK_PATTERN = Pattern.compile("href=\"([^\"]+)\""); //$NON-NLS-1$	
	
	// Pull an HTML page and look for a favicon specification
	public static String getFaviconUrl(String urlString) {
		
		String faviconUrl = null;
		StringBuilder htmlPage = new StringBuilder();
		
		try {
			URL initialUrl = new URL(urlString); 
			URL baseUrl = initialUrl;
			
			// If the specified page does not exist, use the root page to look for a favicon.
			if (!NetUtils.urlExists(initialUrl, false)) {
				baseUrl = new URL(initialUrl, "/");				
			}
		
			// retrieve page with URL
			try (BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream(baseUrl)))) {
				String inputLine;
				// Lines are joined without separators, so a link tag spread over several lines still
				// matches as one.
				while ((inputLine = in.readLine()) != null) {
					htmlPage.append(inputLine);
				}
			}
			
			// search page for favicon
			Matcher linkMatcher = LINK_PATTERN.matcher(htmlPage);				
	
			// Search for the urls
			while (linkMatcher.find()) {
				
				// short circuit
				if (!REL_WITHIN_LINK_PATTERN.matcher(linkMatcher.group()).find()) {
					continue;
				}
	
				Matcher linkHrefMatcher = HREF_WITHIN_LINK_PATTERN.matcher(linkMatcher.group());
				if (linkHrefMatcher.find() && linkHrefMatcher.groupCount() > 0) {
								
					String faviconPath = linkHrefMatcher.group(1);
										
					// Relative hrefs resolve against the page actually read, while absolute hrefs
					// replace it.
					URL faviconPathUrl = new URL(baseUrl, faviconPath);
					
					// Test if the favicon exists - just to make sure it is valid.
					if (NetUtils.urlExists(faviconPathUrl, false)) {
						faviconUrl = faviconPathUrl.toExternalForm();
						break;
					}						
				}
			}
			
			if (faviconUrl == null) {
				// The path is absolute, so this always checks favicon.ico at the host root.
				baseUrl = new URL(baseUrl, "/favicon.ico");
				if (NetUtils.urlExists(baseUrl, false)) {
					faviconUrl = baseUrl.toExternalForm();
				}
			}
			
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Failed to load favicon via URL:" + urlString, e); //$NON-NLS-1$
			}
		} 
		
		// Null when nothing was found or when any step threw.
		return faviconUrl;
	}
	
	private static InputStream getInputStream(URL url) throws IOException {

		// Try NetUtils first and fall back to opening the URL directly
		InputStream input = NetUtils.getInputStreamUsingHttpClient(url);
		if (input == null) {
			input = url.openStream();
		}

		return input;
	}
	
	/**
	 * Compares only hosts, so scheme, port and path are ignored. An empty or malformed URL on
	 * either side counts as changed.
	 */
	public static boolean hasProviderChanged(String previousUrl, String newUrl) {
		
		boolean hasChanged = true;
		try {
			URL previousUrlObj = new URL(previousUrl);
			URL newUrlObj = new URL(newUrl);
			
			hasChanged = !previousUrlObj.getHost().equals(newUrlObj.getHost());
			
		} catch (MalformedURLException e) {
			// Ignore and assume provider has changed
		}
		
		return hasChanged;
	
	}
	
	// Refreshes the meet chat action in all open conversations. When the provider has changed,
	// the provider favicon is loaded first and the action image is refreshed as well.
	public static void updateMeetingAction(String meetingUrl, boolean hasProviderChanged) {
		
		// Create a job to load the provider image into store
		Job job = new Job("updateMeetingAction job") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
				
            	// Runs in a background job because the favicon lookup makes network requests. An
            	// empty URL skips the lookup.
            	if (hasProviderChanged && !meetingUrl.isEmpty()) {

            		String favIconUrl = Util.getFaviconUrl(meetingUrl);
            		// An empty string records that no favicon was found.
            		LaunchMeetingPlugin.getDefault().getPluginPreferences().setValue(PreferenceConstants.FAVICON_URL, favIconUrl != null ? favIconUrl : "");
            		
            		// Going to cache this here so that the action has quick access to it.
            		if (favIconUrl != null) {
            			// The null default means a failed load is not cached and will be retried.
            			ProviderImageDescriptorCache.getByUrl(favIconUrl, null);
            		}
            	}
				
            	// Widget updates go back to the display thread.
            	Display.getDefault().asyncExec(()-> {
					// Update all conversations in order to ensure the chat action is enabled after being updated
					ImChatController imChatController = ImChatPlugin.getDefault().getImChatController();
					if (imChatController != null) {
						String[] conversationIds = imChatController.getConversationIds();
						if (conversationIds != null) {
							for(String conversationId : conversationIds) {
								ChatWindowHandler chatWindowHandler = imChatController.getChatWindowHandler(conversationId);
								if (chatWindowHandler != null) {
									((ImChatWindowHandler) chatWindowHandler).updateChatAction("com.hcl.sametime.meeting.chatActionMeet", "enabled");
									
									// The image is refreshed only when the provider changed.
									if (hasProviderChanged) {
										((ImChatWindowHandler) chatWindowHandler).updateChatAction("com.hcl.sametime.meeting.chatActionMeet", "image");
									}
								}
							}
						}
					}
            	});

                return Status.OK_STATUS;
            }
        }; 
        
        job.schedule();		
	}	
}
