// Host stand-in: fetches an item from the community server's storage (see StorageJob).
package com.ibm.collaboration.realtime.storage;

import com.ibm.collaboration.realtime.im.community.Community;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class RetrievalJob extends Job {
	private final Community community;

	protected RetrievalJob(Community community, String name) {
		super(name);
		this.community = community;
	}

	protected abstract String getItemType();

	protected abstract int getItemKey();

	protected abstract void handleRetrievalSuccess(StorageServiceEvent event);

	/** Called when the item is not stored or the community is logged out. */
	protected abstract void handleRetrievalFailure(StorageServiceEvent event);

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		File file = StorageJob.itemFile(community, getItemType(), getItemKey());
		try {
			if (community.isLoggedIn() && file.isFile()) {
				handleRetrievalSuccess(new StorageServiceEvent(new StorageItem(getItemKey(), Files.readAllBytes(file.toPath()))));
				return Status.OK_STATUS;
			}
		} catch (IOException e) {
			return Status.error("Failed to retrieve " + getItemType(), e);
		}
		handleRetrievalFailure(new StorageServiceEvent(null));
		return Status.OK_STATUS;
	}
}
