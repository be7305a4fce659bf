// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.file;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixAdmin;
import com.linkedin.helix.store.file.FileBaseDataAccessor;
import com.linkedin.helix.store.file.FilePropertyStore;

/** Cluster administration on the file store (static mode): the same layout as in ZooKeeper. */
public class FileHelixAdmin extends ZKHelixAdmin
{
  public FileHelixAdmin(FilePropertyStore<ZNRecord> store)
  {
    super(new FileBaseDataAccessor<ZNRecord>(store));
  }
}
