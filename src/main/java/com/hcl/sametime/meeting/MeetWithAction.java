package com.hcl.sametime.meeting;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.people.actions.PersonAction;

import org.eclipse.jface.action.IAction;

/**
 * Always reports enabled, whether or not a provider is configured.
 */
public class MeetWithAction extends PersonAction implements ChatActionWindowDelegate {

	@Override
	public boolean isEnabled() {
	    // TODO: might want to disable or hide if no valid provider has been configured
	    return true;
	}    	
	
	@Override
	public void run(IAction action, ChatWindowHandler chatWindowHandler) {
		// Does what the chat window's Meet action does, on the chat it is handed.
		ChatActionDelegate meetAction = new ChatActionDelegate();
		meetAction.setChatWindowHandler(chatWindowHandler);
		meetAction.run();
	}
}
