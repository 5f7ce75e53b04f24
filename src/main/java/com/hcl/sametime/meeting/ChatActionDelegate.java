/*
 * Handles the meeting button in a chat window. When a meeting URL is configured, it posts a link
 * to that URL into the chat and then opens the URL in a browser after a delay set in preferences;
 * otherwise it opens this plugin's preference page. Visibility and enablement come from plugin
 * preferences, and enablement also requires the chat's community to be logged in when that
 * community can be found. The three icon getters swap the default icons for a favicon loaded by
 * URL, redrawn at 16x16 over a background colour and cached in the shared image registry under a
 * key made from the icon state and the favicon URL.
 */
package com.hcl.sametime.meeting;

import com.hcl.sametime.meeting.strings.Messages;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.ImageCache;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ChatActionDelegate extends ChatWindowAction {
	private static final Logger logger = Logger.getLogger(ChatActionDelegate.class.getName());
	private static final String
			IMG_ENABLED = "MEETING_FAVICON_ENABLED",
			IMG_DISABLED = "MEETING_FAVICON_DISABLED",
			IMG_HOVER = "MEETING_FAVICON_HOVER";

	@Override
	public void run() {
		ImChatWindowHandler chat = getChatWindowHandlerInternal();
		final String meetingUrl = LaunchMeetingPlugin.getDefault().getPluginPreferences().getString(PreferenceConstants.MEETING_URL);

		// An empty preference string means no URL is set, so nothing is sent and only the
		// preference dialog opens, with no parent shell.
		if (meetingUrl.isEmpty()) {
			// Show preferences page to configure meeting URL
			PreferenceDialog prefDialog = PreferencesUtil
					.createPreferenceDialogOn(null, PreferenceConstants.ID, null, null);
			prefDialog.open();
		} else {
			// The URL goes into the anchor as is, both as the href and as the visible text.
			final String richLink = "<a href=\"" + meetingUrl + "\">" + meetingUrl + "</a>";

			String messageFormat = Messages.launchMessageRich;
			// Both a rich and a plain version are built because sendText takes both, and the
			// message patterns put the link at {0}.
			String message = NLS.bind(messageFormat, richLink);
			String plainTextMessage = NLS.bind(Messages.launchMessagePlain, meetingUrl);

			boolean useCustomMessage = LaunchMeetingPlugin.getDefault().getPluginPreferences()
					.getBoolean(PreferenceConstants.USE_CUSTOM_MESSAGE);

			// If using a custom pre-link message, build up message that way
			if (useCustomMessage) {
				String customMessage = LaunchMeetingPlugin.getDefault().getPluginPreferences()
						.getString(PreferenceConstants.INVITE_MESSAGE);
				// The custom text plus " {0}" puts the link after one space, so "Join me:" with a
				// URL u becomes "Join me: u" in both versions.
				messageFormat = customMessage + " {0}";
				plainTextMessage = NLS.bind(messageFormat, meetingUrl);
				message = NLS.bind(messageFormat, richLink);
			}

			// The text is sent before the browser job is scheduled, so the invitation goes out
			// first.
			chat.sendText(plainTextMessage, message);

			// The browser opens from a background job so run returns without waiting for it.
			Job launchJob = new Job("launch meeting job") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					ExplorerWindow.launchBrowser(meetingUrl, meetingUrl);
					return Status.OK_STATUS;
				}
			};
			// Job.schedule takes milliseconds, and a delay of 0 runs the job as soon as possible.
			long delay = LaunchMeetingPlugin.getDefault().getPluginPreferences().getLong(PreferenceConstants.LAUNCH_MEETING_DELAY);
			launchJob.schedule(delay);
		}
	}

	@Override
	public boolean isVisible() {
		return LaunchMeetingPlugin.getDefault().getPluginPreferences().getBoolean(PreferenceConstants.VISIBLE);
	}

	@Override
	public boolean isEnabled() {
		// If the lookup returns null, the login check is skipped and only the ENABLED preference
		// decides.
		Community community = CommunityUtil.getCommunity(getChatWindowHandlerInternal().getCommunityId());
		if (community != null) {
			if (!community.isLoggedIn()) {
				return false;
			}
		}
		return LaunchMeetingPlugin.getDefault().getPluginPreferences().getBoolean(PreferenceConstants.ENABLED);
	}

	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		String faviconUrl = LaunchMeetingPlugin.getDefault().getPluginPreferences().getString(PreferenceConstants.FAVICON_URL);
		if (!faviconUrl.isEmpty()) {
			// The superclass descriptor is passed to the cache as the fallback for this URL.
			ImageDescriptor faviconDescriptor = ProviderImageDescriptorCache.getByUrl(faviconUrl,
					super.getDisabledImageDescriptor());

			// Passing false makes scaleImage draw a grey copy of the favicon.
			return scaleImage(Display.getCurrent(), faviconDescriptor, 16, 16,
					ColorCache.getColor("PARTICIPANTLIST_BOTTOM_BORDER_COLOR"), false,
					IMG_DISABLED + "$" + faviconUrl);
		} else {
			return super.getDisabledImageDescriptor();
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		String faviconUrl = LaunchMeetingPlugin.getDefault().getPluginPreferences().getString(PreferenceConstants.FAVICON_URL);
		if (!faviconUrl.isEmpty()) {
			ImageDescriptor faviconDescriptor = ProviderImageDescriptorCache.getByUrl(faviconUrl,
					super.getImageDescriptor());

			return scaleImage(Display.getCurrent(), faviconDescriptor, 16, 16,
					ColorCache.getColor("PARTICIPANTLIST_BOTTOM_BORDER_COLOR"), true,
					IMG_ENABLED + "$" + faviconUrl);
		} else {
			return super.getImageDescriptor();
		}
	}

	@Override
	public ImageDescriptor getHoverImageDescriptor() {
		String faviconUrl = LaunchMeetingPlugin.getDefault().getPluginPreferences().getString(PreferenceConstants.FAVICON_URL);
		if (!faviconUrl.isEmpty()) {
			ImageDescriptor faviconDescriptor = ProviderImageDescriptorCache.getByUrl(faviconUrl,
					super.getHoverImageDescriptor());

			// The hover icon uses the text background colour rather than the border colour used by
			// the other two icons.
			return scaleImage(Display.getCurrent(), faviconDescriptor, 16, 16,
					ColorCache.getColor("TEXT_BACKGROUND"), true, IMG_HOVER + "$" + faviconUrl);
		} else {
			return super.getHoverImageDescriptor();
		}
	}

	/**
	 * Draws imageDesc scaled into a width x height image filled with bgColor and returns a
	 * descriptor for the registry image stored under key. Returns null if imageDesc is null or
	 * creating the image throws, and returns imageDesc unchanged if the image yields no data.
	 */
	private ImageDescriptor scaleImage(Display display, ImageDescriptor imageDesc, int width, int height, Color bgColor,
			boolean enabled, String key) {
		if (imageDesc == null) {
			return null;
		}

		Image sourceImage = null;
		try {
			sourceImage = imageDesc.createImage();
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("exception: " + e.getLocalizedMessage());
			}
			return null;
		}

		ImageData imgData = sourceImage.getImageData();
		if (imgData == null) {
			sourceImage.dispose();
			return imageDesc;
		}

		// The new data keeps the source depth and palette so both images read pixel values the
		// same way.
		ImageData newImgData = new ImageData(width, height, imgData.depth, imgData.palette);

		// Alpha is copied by nearest-pixel sampling: with a 32x32 source and a 16x16 target,
		// target pixel (x, y) takes the source alpha at (2x, 2y).
		if (imgData.alphaData != null) {
			newImgData.alphaData = new byte[newImgData.width * newImgData.height];

			for (int y = 0; y < newImgData.height; ++y) {
				for (int x = 0; x < newImgData.width; ++x) {
					int origPixelY = y * imgData.height / newImgData.height;
					int origPixelX = x * imgData.width / newImgData.width;
					byte alpha = imgData.alphaData[origPixelY * imgData.width + origPixelX];
					newImgData.alphaData[y * newImgData.width + x] = alpha;
				}
			}
		}

		// The height is fitted first and the width is reduced only if it overflows. A 64x32 source
		// gives a width of 64*16/32 = 32, which is more than 16, so the result is 16 wide and
		// 32*16/64 = 8 high, drawn at the top-left corner.
		int newImgHeight = height;
		int newImgWidth = imgData.width * newImgHeight / imgData.height;
		if (newImgWidth > width) {
			newImgWidth = width;
			newImgHeight = imgData.height * newImgWidth / imgData.width;
		}

		// A cached image for the key is reused without redrawing. Because the key includes the
		// URL, a new favicon URL creates a new entry.
		Image scaledImage = ImageCache.getImgRegistry().get(key);
		if (scaledImage == null) {
			scaledImage = new Image(display, newImgData);
			GC gc = new GC(scaledImage);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.setBackground(bgColor);
			gc.fillRectangle(0, 0, width, height);
			if (!enabled) {
				// The grey copy replaces sourceImage so the final dispose releases it. The original
				// is released here.
				Image disabledImage = new Image(display, sourceImage, SWT.IMAGE_GRAY);
				sourceImage.dispose();
				sourceImage = disabledImage;
			}
			gc.drawImage(sourceImage, 0, 0, imgData.width, imgData.height, 0, 0, newImgWidth, newImgHeight);
			gc.dispose();
			// The registry keeps scaledImage, so it is not disposed here.
			ImageCache.getImgRegistry().put(key, scaledImage);
		}
		// The source, or its grey copy, is released on both the cached and the freshly drawn
		// paths.
		sourceImage.dispose();

		return ImageDescriptor.createFromImage(scaledImage);
	}
}
