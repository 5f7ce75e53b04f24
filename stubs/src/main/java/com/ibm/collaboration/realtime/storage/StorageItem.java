// Host stand-in: an item of the community server's storage.
package com.ibm.collaboration.realtime.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class StorageItem {
	private final byte[] bytes;

	/** The key is the one that the storing job names; the item keeps only its bytes. */
	public StorageItem(int key, byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** The string written with DataOutput.writeUTF, or an empty string when there is none. */
	public String getString() {
		try {
			return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
		} catch (IOException e) {
			return "";
		}
	}
}
