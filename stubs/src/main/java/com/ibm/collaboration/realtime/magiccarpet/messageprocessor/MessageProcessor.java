// Host stand-in: the host's delivery of server events to the listeners registered for their type.
package com.ibm.collaboration.realtime.magiccarpet.messageprocessor;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageProcessor {
	private static final MessageProcessor instance = new MessageProcessor();
	private final Map<String, List<MessageEventAdapter>> listeners = new ConcurrentHashMap<>();

	public static MessageProcessor getInstance() {
		return instance;
	}

	public void registerEventListener(String type, MessageEventAdapter listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void postEvent(MessageEvent event) {
		for (MessageEventAdapter listener : listeners.getOrDefault(event.getType(), List.of())) {
			listener.handleMessageEvent(event);
		}
	}
}
