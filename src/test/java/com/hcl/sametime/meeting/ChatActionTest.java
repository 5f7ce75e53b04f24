package com.hcl.sametime.meeting;

import static com.hcl.sametime.meeting.PreferenceConstants.*;
import static org.junit.Assert.*;

import com.hcl.sametime.meeting.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.people.actions.PersonAction;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;

import host.HostApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ChatActionTest extends MeetingTestCase {
	/**
	 * Colour of the favicons served with png(..., 0xFF0000), compared with pixels read back from
	 * the action's icons.
	 */
	private static final RGB RED = new RGB(255, 0, 0);

	/** The browser launches that ExplorerWindow logs from now on. */
	static List<LogRecord> launches() {
		// The test thread reads this list while records may be added from the thread that logs the
		// launch, so a thread-safe list is used.
		List<LogRecord> records = new CopyOnWriteArrayList<>();
		// Each call adds its own handler with its own list, so a test sees only the launches
		// logged after it called this.
		Logger.getLogger(ExplorerWindow.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return records;
	}

	@Test
	public void meetPostsLinkThenOpensMeetingAfterDelay() throws Exception {
		String url = url("/team");
		// The rich form wraps the URL in an anchor whose text is the URL itself; the
		// custom-message case below expects the same link.
		String link = "<a href=\"" + url + "\">" + url + "</a>";
		store.setValue(MEETING_URL, url);
		// A 500 ms delay lets the launch's timestamp be checked against the time taken just before
		// the action ran.
		store.setValue(LAUNCH_MEETING_DELAY, 500L);
		List<LogRecord> launches = launches();
		ImChatWindowHandler chat = openChat("carol");
		long start = System.currentTimeMillis();
		ui(() -> {
			meetAction(chat).run();
			return null;
		});
		// Each sent message is a pair of plain and rich text. USE_CUSTOM_MESSAGE is at its default
		// false here, so the text is the bundled launchMessagePlain or launchMessageRich pattern
		// with the URL or the link bound in. The check runs right after run returns, so the
		// message must already be posted while the launch is still pending.
		assertArrayEquals(new String[] { NLS.bind(Messages.launchMessagePlain, url), NLS.bind(Messages.launchMessageRich, link) },
				chat.getSentMessages().get(0));
		waitFor(() -> !launches.isEmpty());
		// The launch record's message ends with ": " and the URL, and its timestamp is at least
		// the configured 500 ms after start.
		assertTrue(launches.get(0).getMessage().endsWith(": " + url));
		assertTrue(launches.get(0).getMillis() - start >= 500);

		store.setValue(USE_CUSTOM_MESSAGE, true);
		store.setValue(INVITE_MESSAGE, "Join here");
		ui(() -> {
			meetAction(chat).run();
			return null;
		});
		assertArrayEquals(new String[] { "Join here " + url, "Join here " + link }, chat.getSentMessages().get(1));
	}

	@Test
	public void meetWithoutUrlOpensPreferencePage() throws Exception {
		ImChatWindowHandler chat = openChat("carol");
		// asyncExec rather than ui, so the test thread is not held while the action runs; the test
		// polls the open shells instead.
		Display.getDefault().asyncExec(() -> meetAction(chat).run());
		waitFor(() -> {
			try {
				return ui(() -> {
					for (Shell shell : Display.getDefault().getShells()) {
						// A JFace dialog's shell carries the dialog as its data; the first
						// PreferenceDialog found must have the plug-in's page selected.
						if (shell.getData() instanceof PreferenceDialog) {
							return ((PreferenceDialog) shell.getData()).getSelectedPage() instanceof LaunchMeetingPreferences;
						}
					}
					return false;
				});
			} catch (Exception e) {
				// Wrapped because a BooleanSupplier cannot throw checked exceptions.
				throw new AssertionError(e);
			}
		});
		// With no meeting URL nothing is posted to the chat.
		assertTrue(chat.getSentMessages().isEmpty());
	}

	@Test
	public void actionStateFollowsPreferencesAndLogin() throws Exception {
		// With VISIBLE false the action is left off a newly built toolbar, so find returns null. A
		// second contact is used after VISIBLE is restored, because openChat would hand back
		// carol's window, which was built without the action.
		store.setValue(VISIBLE, false);
		assertNull(openChat("carol").getToolBarManager().find(MEET_ID));
		store.setValue(VISIBLE, true);
		ChatActionDelegate action = meetAction(openChat("dave"));
		// The same action object turns enabled on login and disabled again when ENABLED is
		// switched off, without reopening the window.
		assertFalse(action.isEnabled());
		login();
		assertTrue(action.isEnabled());
		store.setValue(ENABLED, false);
		assertFalse(action.isEnabled());
	}

	@Test
	public void iconIsTheFaviconScaled() throws Exception {
		ChatActionDelegate action = meetAction(openChat("carol"));
		// Without FAVICON_URL the icon is the bundle's own icons/meet.png.
		ImageDescriptor icon = ResourceLocator.imageDescriptorFromBundle("com.hcl.sametime.meeting", "icons/meet.png").get();
		assertEquals(icon, action.getImageDescriptor());
		// A 32x32 red favicon must come back 16x16 in all three descriptors. The disabled one is
		// grey, tested by equal red, green and blue at the centre pixel.
		served.put("/favicon.png", png(32, 32, 0xFF0000));
		store.setValue(FAVICON_URL, url("/favicon.png"));
		ui(() -> {
			// getImageData(100) asks for the image at 100% zoom, the base size.
			ImageData enabled = action.getImageDescriptor().getImageData(100);
			ImageData disabled = action.getDisabledImageDescriptor().getImageData(100);
			ImageData hover = action.getHoverImageDescriptor().getImageData(100);
			for (ImageData data : new ImageData[] { enabled, disabled, hover }) {
				assertEquals(16, data.width);
				assertEquals(16, data.height);
			}
			assertEquals(RED, enabled.palette.getRGB(enabled.getPixel(8, 8)));
			assertEquals(RED, hover.palette.getRGB(hover.getPixel(8, 8)));
			RGB grey = disabled.palette.getRGB(disabled.getPixel(8, 8));
			assertTrue(grey.red == grey.green && grey.green == grey.blue);
			return null;
		});
	}

	@Test
	public void iconFitsByHeightThenByWidth() throws Exception {
		ChatActionDelegate action = meetAction(openChat("carol"));
		// A 32x16 image fitted into 16x16 becomes 16x8 and covers y=4 but not y=12. A 16x32 image
		// becomes 8x16 and covers x=4 but not x=12.
		served.put("/wide.png", png(32, 16, 0xFF0000));
		served.put("/tall.png", png(16, 32, 0xFF0000));
		store.setValue(FAVICON_URL, url("/wide.png"));
		ImageData wide = ui(() -> action.getImageDescriptor().getImageData(100));
		store.setValue(FAVICON_URL, url("/tall.png"));
		ImageData tall = ui(() -> action.getImageDescriptor().getImageData(100));
		assertEquals(RED, wide.palette.getRGB(wide.getPixel(12, 4)));
		assertNotEquals(RED, wide.palette.getRGB(wide.getPixel(12, 12)));
		assertEquals(RED, tall.palette.getRGB(tall.getPixel(4, 12)));
		assertNotEquals(RED, tall.palette.getRGB(tall.getPixel(12, 12)));
	}

	@Test
	public void meetWithContactPostsLinkInTheirChat() throws Exception {
		String url = url("/team");
		store.setValue(MEETING_URL, url);
		store.setValue(LAUNCH_MEETING_DELAY, 0L);
		List<LogRecord> launches = launches();
		// The meet-with entry among the host's person actions for erin, found by its type.
		PersonAction meetWith = HostApplication.personActions("erin").stream().filter(a -> a instanceof MeetWithAction)
				.findFirst().get();
		ui(() -> {
			meetWith.run();
			return null;
		});
		// Running it opens, or reuses, the chat with erin, which the controller keys by contact
		// name, and posts the default invitation there.
		ImChatWindowHandler chat = (ImChatWindowHandler) chats.getChatWindowHandler("erin");
		assertEquals(NLS.bind(Messages.launchMessagePlain, url), chat.getSentMessages().get(0)[0]);
		// With the delay at 0 only the launch's arrival is checked.
		waitFor(() -> !launches.isEmpty());
	}
}
