/*
 * Holds a shared string constant naming incremental backups.
 */
package com.linkedin.espresso.storagenode.backuprestore;

public class BackupConstants {
  public static final String INCREMENTAL_BACKUP = "IncrementalBackup";
}
