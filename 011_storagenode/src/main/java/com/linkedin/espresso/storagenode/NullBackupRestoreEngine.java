package com.linkedin.espresso.storagenode;

/**
 * A Null backup restore engine that does nothing, but is used for times we don't
 * have to incorporate backup and restore functionality.
 *
 */
public class NullBackupRestoreEngine extends BackupRestoreEngine {

}
