/*
 * Contract for moving partition backups. streamData turns a pipe of backup data into a stored
 * backup and returns its location. fetchStreamedData copies stored backup files into a local
 * directory and reports the byte count and status.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.NamedPipe;

import java.io.File;

public interface StreamingHelper {
  public BackupFileURI streamData(Partition p,
                                  NamedPipe pipe,
                                  EspressoSCN scn,
                                  long blockingTimeOnPipe,
                                  long startedUtcTimeMillis)
      throws StreamingException;
  public BackupResponse fetchStreamedData(BackupFileURI uri, int port, String path, File outputDir) throws StreamingException;
}
