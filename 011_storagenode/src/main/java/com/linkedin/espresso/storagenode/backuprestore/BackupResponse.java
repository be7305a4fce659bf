package com.linkedin.espresso.storagenode.backuprestore;

/**
 * Backup Response that holds the HTTP response code, as well as the number
 * of bytes read and the backup file name
 */
public class BackupResponse {
  /**
   * bytesRead and fileName keep their defaults, 0 and null, unless the response code was 200.
   */
  public long bytesRead;
  public int responseCode;
  public String fileName;
}
