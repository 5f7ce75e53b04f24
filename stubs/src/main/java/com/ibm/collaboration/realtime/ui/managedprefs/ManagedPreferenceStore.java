// Host stand-in: the host's store of administrator-managed preferences for one plug-in. The
// locked keys come from the setting host.lockedPreferences, a comma-separated list of
// pluginId/key.
package com.ibm.collaboration.realtime.ui.managedprefs;

import java.util.Arrays;
import java.util.List;

public class ManagedPreferenceStore {
	private final String pluginId;

	public ManagedPreferenceStore(String pluginId) {
		this.pluginId = pluginId;
	}

	public boolean isEditable(String key) {
		return !Arrays.asList(System.getProperty("host.lockedPreferences", "").split(",")).contains(pluginId + "/" + key);
	}

	/** Disables the controls of locked keys. */
	public void setEditable(List<UIPreferencePair> pairs) {
		for (UIPreferencePair pair : pairs) {
			if (!isEditable(pair.key)) {
				pair.control.setEnabled(false);
			}
		}
	}
}
