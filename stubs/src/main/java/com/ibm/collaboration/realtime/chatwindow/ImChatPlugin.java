// Host stand-in: the host's chat plug-in, which holds the chat controller.
package com.ibm.collaboration.realtime.chatwindow;

public class ImChatPlugin {
	private static final ImChatPlugin plugin = new ImChatPlugin();
	private final ImChatController controller = new ImChatController();

	public static ImChatPlugin getDefault() {
		return plugin;
	}

	public ImChatController getImChatController() {
		return controller;
	}
}
