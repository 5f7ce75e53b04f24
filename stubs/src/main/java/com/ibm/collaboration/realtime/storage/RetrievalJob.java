// Host stand-in: fetches an item from the community server's storage (see StorageServiceJob).
package com.ibm.collaboration.realtime.storage;

import com.ibm.collaboration.realtime.im.community.Community;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class RetrievalJob extends StorageServiceJob {

	protected RetrievalJob(Community community, String name) {
		super(community, name);
	}

	protected abstract void handleRetrievalSuccess(StorageServiceEvent event);

	/** Called when the item is not stored or the community is logged out. */
	protected abstract void handleRetrievalFailure(StorageServiceEvent event);

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		File file = itemFile();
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
