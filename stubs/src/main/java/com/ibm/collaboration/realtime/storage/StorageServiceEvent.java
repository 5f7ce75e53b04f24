// Host stand-in: the outcome of a storage request.
package com.ibm.collaboration.realtime.storage;

public class StorageServiceEvent {
	private final StorageItem storageItem;

	StorageServiceEvent(StorageItem storageItem) {
		this.storageItem = storageItem;
	}

	/** Null when nothing was retrieved. */
	public StorageItem getStorageItem() {
		return storageItem;
	}
}
