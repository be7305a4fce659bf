/*
 * Carries the storage engine given to the storage node. The constructor accepts null, and validate
 * is where a missing engine is reported, by throwing an EspressoException.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.store.StorageEngine;

/**
 *
 * Holds reference to the underlying storage engine of the storage node
 *
 */
public class StorageNodeContext {

	private final StorageEngine _storageEngine;

	public StorageNodeContext(StorageEngine storageEngine) {
		_storageEngine = storageEngine;
	}

	public StorageEngine getStorageEngine() {
		return _storageEngine;
	}

	public void validate() throws EspressoException {
		if (_storageEngine == null) {
			throw new EspressoException("Storage Engine is null");
		}
	}
}
