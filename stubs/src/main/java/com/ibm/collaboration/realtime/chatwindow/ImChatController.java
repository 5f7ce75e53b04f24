// Host stand-in: the host's controller of the open chat windows, one a contact. Used from the
// display thread.
package com.ibm.collaboration.realtime.chatwindow;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImChatController {
	private final Map<String, ImChatWindowHandler> chats = new LinkedHashMap<>();

	public String[] getConversationIds() {
		return chats.keySet().toArray(new String[0]);
	}

	public ChatWindowHandler getChatWindowHandler(String conversationId) {
		return chats.get(conversationId);
	}

	/** Opens the chat with the contact, or brings back the one that is open. */
	public ImChatWindowHandler openChat(String contact) {
		ImChatWindowHandler chat = chats.get(contact);
		if (chat == null) {
			chat = new ImChatWindowHandler(contact);
			chats.put(contact, chat);
			chat.shell.addDisposeListener(e -> chats.remove(contact));
		}
		chat.shell.open();
		return chat;
	}
}
