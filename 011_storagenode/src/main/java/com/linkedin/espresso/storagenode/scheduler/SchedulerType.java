/*
 * Names the kinds of scheduled storage-node jobs, plus a test value.
 */
package com.linkedin.espresso.storagenode.scheduler;

public enum SchedulerType
{
  Backup,
  BackupIndex,
  ArchiveBackup,
  ArchiveIndexBackup,
  RestorePrimary,
  RestoreIndex,
  ChecksumGenerator,
  test,;//NOSONAR
}
