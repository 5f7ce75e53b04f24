// Host stand-in: an open chat window.
package com.ibm.collaboration.realtime.chatwindow;

public interface ChatWindowHandler {
}
