// Host stand-in: the base of the server event listeners.
package com.ibm.collaboration.realtime.magiccarpet;

public abstract class MessageEventAdapter {

	/** Returns whether the event was handled. */
	public boolean handleMessageEvent(MessageEvent event) {
		return false;
	}
}
