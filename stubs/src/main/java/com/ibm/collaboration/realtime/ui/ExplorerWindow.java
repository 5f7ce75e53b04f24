// Host stand-in: the host's browser launcher, which opens a URL in the system browser.
package com.ibm.collaboration.realtime.ui;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class ExplorerWindow {
	private static final Logger logger = Logger.getLogger(ExplorerWindow.class.getName());

	/**
	 * Logs the URL, so that a machine with no browser still shows it, then opens it from the
	 * display thread.
	 */
	public static void launchBrowser(String url, String title) {
		logger.info("Launching browser for " + title + ": " + url);
		Display.getDefault().asyncExec(() -> Program.launch(url));
	}
}
