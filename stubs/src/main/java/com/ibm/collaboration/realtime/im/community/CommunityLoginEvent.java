// Host stand-in: a login (type 1) or logout (type 2) of a community.
package com.ibm.collaboration.realtime.im.community;

public class CommunityLoginEvent {
	private final int type;
	private final String communityId;

	CommunityLoginEvent(int type, String communityId) {
		this.type = type;
		this.communityId = communityId;
	}

	public int getType() {
		return type;
	}

	public String getCommunityId() {
		return communityId;
	}
}
