// Host stand-in: the chat client's main window, the application that the launcher runs. It runs
// the workbench; its menus open Preferences, log in and out of the default community, send the
// administrator's meeting policy, and list the contacts of the setting host.contacts, each with a
// Chat entry and the contact actions that bundles contribute to host.standin.personActions.
package host;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.actions.PersonAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class HostApplication implements IApplication {
	private static final Logger logger = Logger.getLogger(HostApplication.class.getName());

	/** What start returns once the workbench has closed. */
	protected volatile int exitCode = EXIT_OK;

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return null;
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					configurer.setTitle("Host");
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
							return new ActionBarAdvisor(bars) {
								@Override
								protected void fillMenuBar(IMenuManager menuBar) {
									fillMenus(menuBar, bars.getWindowConfigurer().getWindow());
								}
							};
						}
					};
				}

				@Override
				public void postStartup() {
					started();
				}
			});
			return exitCode;
		} finally {
			display.dispose();
		}
	}

	/** Called on the display thread once the workbench is up. */
	protected void started() {
	}

	@Override
	public void stop() {
	}

	private static void fillMenus(IMenuManager menuBar, IWorkbenchWindow window) {
		MenuManager host = new MenuManager("&Host");
		host.add(ActionFactory.PREFERENCES.create(window));
		host.add(action("Log &in", () -> CommunityUtil.getDefaultCommunity().setLoggedIn(true)));
		host.add(action("Log &out", () -> CommunityUtil.getDefaultCommunity().setLoggedIn(false)));
		host.add(action("Policy: third-party meetings &enabled", () -> postMeetingPolicy(true)));
		host.add(action("Policy: third-party meetings &disabled", () -> postMeetingPolicy(false)));
		host.add(ActionFactory.QUIT.create(window));
		menuBar.add(host);
		MenuManager contacts = new MenuManager("&Contacts");
		for (String contact : System.getProperty("host.contacts", "alice,bob").split(",")) {
			MenuManager menu = new MenuManager(contact);
			menu.add(action("Chat", () -> ImChatPlugin.getDefault().getImChatController().openChat(contact)));
			for (PersonAction personAction : personActions(contact)) {
				menu.add(personAction);
			}
			contacts.add(menu);
		}
		menuBar.add(contacts);
	}

	private static Action action(String text, Runnable runnable) {
		return new Action(text) {
			@Override
			public void run() {
				runnable.run();
			}
		};
	}

	/** Sends the administrator's policy im.thirdPartyMeetingEnabled as a PolicyChanged event. */
	public static void postMeetingPolicy(boolean enabled) {
		MessageProcessor.getInstance().postEvent(new MessageEvent(MessageEventConstants.PolicyChanged,
				Map.of("policyKey", "im.thirdPartyMeetingEnabled", "policyValue", enabled)));
	}

	/** The contact actions that bundles contribute, for one contact. */
	public static List<PersonAction> personActions(String contact) {
		List<PersonAction> actions = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("host.standin.personActions")) {
			try {
				PersonAction action = (PersonAction) element.createExecutableExtension("class");
				action.setId(element.getAttribute("id"));
				action.setText(element.getAttribute("label"));
				action.setContact(contact);
				actions.add(action);
			} catch (CoreException e) {
				logger.log(Level.WARNING, "Failed to create contact action " + element.getAttribute("id"), e);
			}
		}
		return actions;
	}
}
