// Host stand-in: the base of the community listeners.
package com.ibm.collaboration.realtime.im.community;

public abstract class CommunityListenerAdapter {

	public void handleCommunityLoginEvent(CommunityLoginEvent event) {
	}
}
