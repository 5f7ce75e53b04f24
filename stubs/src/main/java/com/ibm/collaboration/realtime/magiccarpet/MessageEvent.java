// Host stand-in: an event from the server, with a type and properties.
package com.ibm.collaboration.realtime.magiccarpet;

import java.util.Map;

public class MessageEvent {
	private final String type;
	private final Map<String, Object> properties;

	public MessageEvent(String type, Map<String, Object> properties) {
		this.type = type;
		this.properties = properties;
	}

	public String getType() {
		return type;
	}

	public boolean matches(String type) {
		return this.type.equals(type);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
