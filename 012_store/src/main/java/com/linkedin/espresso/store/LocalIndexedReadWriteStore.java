/*
 * Joins the read and write store interfaces with start and synchronous shutdown.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;

public interface LocalIndexedReadWriteStore extends LocalIndexedReadStore, LocalIndexedWriteStore, Startable, SyncShutdownable {

}
