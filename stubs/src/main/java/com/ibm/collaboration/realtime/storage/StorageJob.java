// Host stand-in: stores an item on the community server. The server's storage is a folder, named
// by the setting host.storage, with a folder per community and a file per item.
package com.ibm.collaboration.realtime.storage;

import com.ibm.collaboration.realtime.im.community.Community;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class StorageJob extends Job {
	private final Community community;

	protected StorageJob(Community community, String name) {
		super(name);
		this.community = community;
	}

	protected abstract String getItemType();

	protected abstract int getItemKey();

	protected abstract StorageItem getStorageItem();

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			File file = itemFile(community, getItemType(), getItemKey());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), getStorageItem().getBytes());
			return Status.OK_STATUS;
		} catch (IOException e) {
			return Status.error("Failed to store " + getItemType(), e);
		}
	}

	static File itemFile(Community community, String type, int key) {
		return new File(new File(System.getProperty("host.storage"), community.getId()), type + "." + key);
	}
}
