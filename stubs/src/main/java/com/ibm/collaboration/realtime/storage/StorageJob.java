// Host stand-in: stores an item on the community server (see StorageServiceJob).
package com.ibm.collaboration.realtime.storage;

import com.ibm.collaboration.realtime.im.community.Community;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class StorageJob extends StorageServiceJob {

	protected StorageJob(Community community, String name) {
		super(community, name);
	}

	protected abstract StorageItem getStorageItem();

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			File file = itemFile();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), getStorageItem().getBytes());
			return Status.OK_STATUS;
		} catch (IOException e) {
			return Status.error("Failed to store " + getItemType(), e);
		}
	}
}
