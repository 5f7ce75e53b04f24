// Host stand-in: an action that runs on a chat window it is handed.
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.jface.action.IAction;

public interface ChatActionWindowDelegate {

	void run(IAction action, ChatWindowHandler chatWindowHandler);
}
