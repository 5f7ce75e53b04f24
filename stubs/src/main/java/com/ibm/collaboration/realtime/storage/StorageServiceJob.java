// Host stand-in: a request to the community server's storage. The server's storage is a folder,
// named by the setting host.storage, with a folder per community and a file per item.
package com.ibm.collaboration.realtime.storage;

import com.ibm.collaboration.realtime.im.community.Community;

import java.io.File;

import org.eclipse.core.runtime.jobs.Job;

abstract class StorageServiceJob extends Job {
	final Community community;

	StorageServiceJob(Community community, String name) {
		super(name);
		this.community = community;
	}

	protected abstract String getItemType();

	protected abstract int getItemKey();

	File itemFile() {
		return new File(new File(System.getProperty("host.storage"), community.getId()), getItemType() + "." + getItemKey());
	}
}
