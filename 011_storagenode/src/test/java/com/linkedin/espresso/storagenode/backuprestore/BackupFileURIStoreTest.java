/*
 * Checks that a backup file URI written through one BackupFileURIHandlerImplHelper can be read
 * back by a second helper built on the same property store, partition and backup type. The store
 * writes ZNRecords through PropertyCompressedJsonSerializer into a new temporary directory, so no
 * earlier run's records can affect the result.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.PropertyCompressedJsonSerializer;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.nio.file.Files;

import org.testng.Assert;
import org.testng.annotations.Test;

public class BackupFileURIStoreTest
{
  /**
   * Backup URIs kept compressed in the property store survive a new handler for the same store
   * name: its initial empty record is only created when none exists.
   */
  @Test
  public void testBackupURIKeptAcrossHandlers() throws Exception
  {
    FilePropertyStore<ZNRecord> store =
        new FilePropertyStore<ZNRecord>(new PropertyCompressedJsonSerializer<ZNRecord>(ZNRecord.class),
                                        Files.createTempDirectory("backupuri").toString(),
                                        new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
    Partition partition = new Partition("MyDB", 3);
    BackupFileURI uri = new BackupFileURI("/backups/MyDB_3.tar");
    uri.setBackupHostName("node1");
    uri.setBackupSCN(new EspressoSCN(2, 40));
    // The first helper is dropped right after the write, so only the shared store carries the URI
    // over to the next helper.
    new BackupFileURIHandlerImplHelper(store, partition, BackupRestorableType.MySQL).setBackupURI(3, uri);

    BackupFileURIHandlerImplHelper restarted =
        new BackupFileURIHandlerImplHelper(store, partition, BackupRestorableType.MySQL);
    Assert.assertEquals(restarted.getBackupURI(3), uri);
    // An index never written reads back as null rather than as the entry stored under 3.
    Assert.assertNull(restarted.getBackupURI(4));
  }
}
