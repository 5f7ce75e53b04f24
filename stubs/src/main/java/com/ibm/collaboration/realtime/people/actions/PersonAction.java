// Host stand-in: an action on a contact, contributed to host.standin.personActions.
package com.ibm.collaboration.realtime.people.actions;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;

import org.eclipse.jface.action.Action;

public abstract class PersonAction extends Action {
	private String contact;

	public void setContact(String contact) {
		this.contact = contact;
	}

	/** Runs a chat window delegate on the chat with the contact, opening it when needed. */
	@Override
	public void run() {
		if (this instanceof ChatActionWindowDelegate) {
			ImChatWindowHandler chat = ImChatPlugin.getDefault().getImChatController().openChat(contact);
			((ChatActionWindowDelegate) this).run(this, chat);
		}
	}
}
