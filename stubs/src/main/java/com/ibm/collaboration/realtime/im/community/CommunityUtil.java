// Host stand-in: the host's communities: one default community, its id from the setting
// host.community, and the community listeners.
package com.ibm.collaboration.realtime.im.community;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommunityUtil {
	private static final Community defaultCommunity = new Community(System.getProperty("host.community", "default"));
	static final List<CommunityListenerAdapter> listeners = new CopyOnWriteArrayList<>();

	/** Null for an unknown id. */
	public static Community getCommunity(String id) {
		return defaultCommunity.getId().equals(id) ? defaultCommunity : null;
	}

	public static Community getDefaultCommunity() {
		return defaultCommunity;
	}

	public static boolean isDefaultCommunity(String id) {
		return defaultCommunity.getId().equals(id);
	}

	public static void addCommunityListener(CommunityListenerAdapter listener) {
		listeners.add(listener);
	}

	public static void removeCommunityListener(CommunityListenerAdapter listener) {
		listeners.remove(listener);
	}
}
