// Host stand-in: the host's theme colours, taken from the system colours.
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ColorCache {

	public static Color getColor(String name) {
		int color = "TEXT_BACKGROUND".equals(name) ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND;
		return Display.getDefault().getSystemColor(color);
	}
}
