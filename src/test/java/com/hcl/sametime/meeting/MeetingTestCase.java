/*
 * Base of the plug-in's tests. It holds a loopback HTTP server shared by all tests, plus the
 * preference store and chat controller. Its helpers run code on the display thread, wait for the
 * plug-in's background jobs, drive the Preferences dialog by reflection, and read or write the
 * provider configuration file in the host's server storage. reset runs both before and after each
 * test. Jobs are joined first so that none of them writes preferences or storage after the
 * cleanup.
 */
package com.hcl.sametime.meeting;

import static com.hcl.sametime.meeting.PreferenceConstants.*;
import static org.junit.Assert.fail;

import com.ibm.collaboration.realtime.chatwindow.ImChatController;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;

/**
 * Each test starts and ends with the plug-in's preferences at their defaults, the server's
 * storage empty, the community logged out and no chat or dialog open. A local HTTP server answers
 * the paths put into served.
 */
public abstract class MeetingTestCase {
	/**
	 * Id under which the meet action sits on the chat toolbar; meetAction looks it up by this id.
	 */
	static final String MEET_ID = "com.hcl.sametime.meeting.chatActionMeet";
	/**
	 * Every preference key reset to its default between tests; a key left out here would carry its
	 * value into the next test.
	 */
	static final String[] KEYS = { ENABLED, VISIBLE, MEETING_URL, ROOT_URL, FAVICON_URL, LAUNCH_MEETING_DELAY,
			USE_CUSTOM_MESSAGE, INVITE_MESSAGE, HELP_URL, RAW_CONFIG_JSON };
	/**
	 * Response bodies keyed by request path, shared by all tests and cleared in reset; a path not
	 * in the map gets a 404.
	 */
	static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Created on the first reset and kept for the whole run, so url gives every test the same
	 * port.
	 */
	private static HttpServer server;

	/**
	 * Read when the test instance is built, so the plug-in must already be started by then.
	 */
	final IPreferenceStore store = LaunchMeetingPlugin.getDefault().getPreferenceStore();
	final ImChatController chats = ImChatPlugin.getDefault().getImChatController();

	@Before
	@After
	public void reset() throws Exception {
		joinJobs();
		ui(() -> {
			for (Shell shell : Display.getDefault().getShells()) {
				// Dialogs are closed through their Dialog object. Chat shells are disposed, which
				// also drops them from the controller through its dispose listener.
				if (shell.getData() instanceof Dialog) {
					((Dialog) shell.getData()).close();
				}
			}
			// getConversationIds returns a fresh array, so disposing chats inside the loop does
			// not disturb the iteration.
			for (String id : chats.getConversationIds()) {
				((ImChatWindowHandler) chats.getChatWindowHandler(id)).getToolBarManager().getControl().getShell().dispose();
			}
			CommunityUtil.getDefaultCommunity().setLoggedIn(false);
			return null;
		});
		for (String key : KEYS) {
			store.setToDefault(key);
		}
		// Deleting a file that does not exist just returns false, so this also works when nothing
		// was stored.
		storedFile().delete();
		served.clear();
		if (server == null) {
			// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = served.get(exchange.getRequestURI().getPath());
				// A length of -1 means no body, for the 404; for a 200 the exact length is
				// declared before the body is written.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			});
			server.start();
		}
	}

	static String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	/** Runs on the display thread, whose handlers would swallow what it throws. */
	@SuppressWarnings("unchecked")
	static <T> T ui(SwtCallable<T, Exception> callable) throws Exception {
		// outcome[0] holds the result and outcome[1] whatever was thrown. syncExec returns only
		// after the callable has finished, so both are set when they are read.
		Object[] outcome = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				outcome[0] = callable.call();
			} catch (Throwable t) {
				outcome[1] = t;
			}
		});
		// Errors, JUnit's AssertionError among them, are rethrown unchanged, so assertions made
		// inside ui fail the test as usual.
		if (outcome[1] instanceof Error) {
			throw (Error) outcome[1];
		} else if (outcome[1] != null) {
			throw (Exception) outcome[1];
		}
		return (T) outcome[0];
	}

	/** Waits for the plug-in's jobs, then for what they handed to the display thread. */
	static void joinJobs() throws Exception {
		// find(null) returns every job; only those whose class name starts with the plug-in's
		// package are joined.
		for (Job job : Job.getJobManager().find(null)) {
			if (job.getClass().getName().startsWith("com.hcl.sametime.meeting")) {
				job.join();
			}
		}
		// An empty syncExec returns only after the runnables that the jobs queued earlier with
		// asyncExec have run.
		ui(() -> null);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 10 s. The condition is checked before the first sleep, so
		// one that already holds returns at once.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
		}
	}

	static void login() throws Exception {
		ui(() -> {
			// Logging in notifies the community listeners; the jobs they start are joined before
			// this returns.
			CommunityUtil.getDefaultCommunity().setLoggedIn(true);
			return null;
		});
		joinJobs();
	}

	ImChatWindowHandler openChat(String contact) throws Exception {
		return ui(() -> chats.openChat(contact));
	}

	static ChatActionDelegate meetAction(ImChatWindowHandler chat) {
		// The cast and getAction assume the action is on the toolbar; with VISIBLE false find
		// returns null and this call throws.
		return (ChatActionDelegate) ((ActionContributionItem) chat.getToolBarManager().find(MEET_ID)).getAction();
	}

	static PreferenceDialog openPreferences() throws Exception {
		return ui(() -> {
			// Opens the dialog on the plug-in's page without blocking, so the test can drive it;
			// reset closes any dialog left open.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, ID, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	static void pressOk(PreferenceDialog dialog) throws Exception {
		// buttonPressed is protected in Dialog, so it is reached by reflection to press OK as a
		// user would, which runs the pages' performOk.
		Method buttonPressed = Dialog.class.getDeclaredMethod("buttonPressed", int.class);
		buttonPressed.setAccessible(true);
		buttonPressed.invoke(dialog, IDialogConstants.OK_ID);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		// Only fields declared on the object's own class are found, not inherited ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** The provider configuration in the default community's server storage. */
	static File storedFile() {
		// Laid out as <host.storage>/<community id>/<STORAGE_TYPE>.<STORAGE_KEY>.
		return new File(new File(System.getProperty("host.storage"), CommunityUtil.getDefaultCommunity().getId()),
				STORAGE_TYPE + "." + STORAGE_KEY);
	}

	/** Puts a provider configuration into the server's storage, as an administrator does. */
	static void storeOnServer(String json) throws Exception {
		storedFile().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(storedFile()))) {
			// writeUTF puts a two-byte length before the modified UTF-8 text, the form readStored
			// reads back; it throws for text over 65535 encoded bytes.
			out.writeUTF(json);
		}
	}

	static String readStored() throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(storedFile()))) {
			return in.readUTF();
		}
	}

	/** A PNG of one colour, as a provider serves its favicon. */
	static byte[] png(int width, int height, int rgb) {
		// A 24-bit direct palette with red, green and blue masks, so setPixel takes 0xRRGGBB
		// values such as 0xFF0000 for red.
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				data.setPixel(x, y, rgb);
			}
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		loader.save(bytes, SWT.IMAGE_PNG);
		return bytes.toByteArray();
	}

	/** JSON written with single quotes. */
	static String json(String text) {
		// Swaps every single quote for a double quote, so the text can hold no apostrophes.
		return text.replace('\'', '"');
	}
}
