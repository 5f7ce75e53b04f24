package com.hcl.sametime.meeting;

import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.ui.managedprefs.ManagedPreferenceStore;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. On start it registers the community listener that takes the provider
 * configuration at login.
 */
public class LaunchMeetingPlugin extends AbstractUIPlugin {
	private static LaunchMeetingPlugin plugin;

	private final CommunityLifeCycle communityLifeCycle = new CommunityLifeCycle();
	private ManagedPreferenceStore managedPreferenceStore;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		managedPreferenceStore = new ManagedPreferenceStore(getBundle().getSymbolicName());
		CommunityUtil.addCommunityListener(communityLifeCycle);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		CommunityUtil.removeCommunityListener(communityLifeCycle);
		plugin = null;
		super.stop(context);
	}

	public static LaunchMeetingPlugin getDefault() {
		return plugin;
	}

	/**
	 * The host's store of the administrator-managed settings of this plug-in's preferences.
	 */
	public ManagedPreferenceStore getManagedPreferenceStore() {
		return managedPreferenceStore;
	}
}
