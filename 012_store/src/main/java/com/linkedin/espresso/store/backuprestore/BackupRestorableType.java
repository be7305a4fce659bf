/*
 * Kinds of store that a BackupRestorable reports through getStoreType.
 */
package com.linkedin.espresso.store.backuprestore;

public enum BackupRestorableType
{
  MySQL,
  SecondaryMySQL,
  SecondaryFileBased,
  Indexes,
  SecondaryMock
}
