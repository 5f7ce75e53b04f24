// Host stand-in: the host's chat window with one contact: a toolbar of the chat actions that
// bundles contribute to host.standin.chatActions, and the transcript.
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImChatWindowHandler implements ChatWindowHandler {
	private static final Logger logger = Logger.getLogger(ImChatWindowHandler.class.getName());

	final Shell shell = new Shell();
	private final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
	private final Text transcript;
	private final List<String[]> sentMessages = new ArrayList<>();

	ImChatWindowHandler(String contact) {
		shell.setText("Chat with " + contact);
		shell.setLayout(new GridLayout());
		toolBar.createControl(shell);
		transcript = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		transcript.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("host.standin.chatActions")) {
			try {
				ChatWindowAction action = (ChatWindowAction) element.createExecutableExtension("class");
				action.setId(element.getAttribute("id"));
				action.setText(element.getAttribute("label"));
				action.setImageDescriptor(ResourceLocator
						.imageDescriptorFromBundle(element.getContributor().getName(), element.getAttribute("icon"))
						.orElse(null));
				action.setChatWindowHandler(this);
				if (action.isVisible()) {
					toolBar.add(action);
				}
			} catch (CoreException e) {
				logger.log(Level.WARNING, "Failed to create chat action " + element.getAttribute("id"), e);
			}
		}
		toolBar.update(true);
		shell.setSize(420, 300);
	}

	public String getCommunityId() {
		return CommunityUtil.getDefaultCommunity().getId();
	}

	/** Posts the message to the conversation. The transcript shows its plain text. */
	public void sendText(String plainText, String richText) {
		sentMessages.add(new String[] { plainText, richText });
		transcript.append("me: " + plainText + "\n");
	}

	/** Refreshes the toolbar item of the action for the IAction property named. */
	public void updateChatAction(String actionId, String property) {
		IContributionItem item = toolBar.find(actionId);
		if (item != null) {
			item.update(property);
		}
	}

	public ToolBarManager getToolBarManager() {
		return toolBar;
	}

	/** The plain and rich text of each message posted, oldest first. */
	public List<String[]> getSentMessages() {
		return sentMessages;
	}
}
