// Host stand-in: a control paired with the managed preference key it edits.
package com.ibm.collaboration.realtime.ui.managedprefs;

import org.eclipse.swt.widgets.Control;

public class UIPreferencePair {
	final Control control;
	final String key;

	public UIPreferencePair(Control control, String key) {
		this.control = control;
		this.key = key;
	}
}
