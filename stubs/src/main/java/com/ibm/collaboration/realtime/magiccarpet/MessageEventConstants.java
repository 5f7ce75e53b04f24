// Host stand-in: the server event types. A PolicyChanged event carries policyKey (a String) and
// policyValue.
package com.ibm.collaboration.realtime.magiccarpet;

public interface MessageEventConstants {
	String PolicyChanged = "PolicyChanged";
}
