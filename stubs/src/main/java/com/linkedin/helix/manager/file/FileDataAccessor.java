// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.file;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKDataAccessor;
import com.linkedin.helix.store.file.FileBaseDataAccessor;
import com.linkedin.helix.store.file.FilePropertyStore;

/** The older data accessor on the file store (static mode). */
public class FileDataAccessor extends ZKDataAccessor
{
  public FileDataAccessor(FilePropertyStore<ZNRecord> store, String clusterName)
  {
    super(clusterName, new FileBaseDataAccessor<ZNRecord>(store));
  }
}
