// Host stand-in: a community (a server the client logs in to).
package com.ibm.collaboration.realtime.im.community;

public class Community {
	private final String id;
	private volatile boolean loggedIn;

	Community(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/** Logs in or out, and hands the login event to every community listener. */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		CommunityLoginEvent event = new CommunityLoginEvent(loggedIn ? 1 : 2, id);
		for (CommunityListenerAdapter listener : CommunityUtil.listeners) {
			listener.handleCommunityLoginEvent(event);
		}
	}
}
