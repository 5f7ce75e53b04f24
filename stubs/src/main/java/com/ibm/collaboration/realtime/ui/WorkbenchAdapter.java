// Host stand-in: the host's workbench adapter, which hides and shows preference pages.
package com.ibm.collaboration.realtime.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.ui.PlatformUI;

public class WorkbenchAdapter {
	private static final WorkbenchAdapter instance = new WorkbenchAdapter();
	private final Map<String, IPreferenceNode> filtered = new ConcurrentHashMap<>();

	public static WorkbenchAdapter getInstance() {
		return instance;
	}

	/** Takes the page out of the workbench's Preferences dialog. */
	public void filterPreferencePage(String id) {
		IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager().remove(id);
		if (node != null) {
			filtered.put(id, node);
		}
	}

	/** Puts a filtered page back. */
	public void unfilterPreferencePage(String id) {
		IPreferenceNode node = filtered.remove(id);
		if (node != null) {
			PlatformUI.getWorkbench().getPreferenceManager().addToRoot(node);
		}
	}
}
