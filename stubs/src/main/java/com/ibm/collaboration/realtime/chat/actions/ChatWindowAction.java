// Host stand-in: a chat window's toolbar action, bound by the window to itself.
package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.Action;

public abstract class ChatWindowAction extends Action {
	private ImChatWindowHandler chatWindowHandler;

	public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
		this.chatWindowHandler = (ImChatWindowHandler) chatWindowHandler;
	}

	protected ImChatWindowHandler getChatWindowHandlerInternal() {
		return chatWindowHandler;
	}

	public boolean isVisible() {
		return true;
	}
}
