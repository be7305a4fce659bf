/*
 * Builds backup directory paths and the HTTP URL used to fetch a file from a node.
 */
package com.linkedin.espresso.storagenode.backuprestore;

public class BackupUtils
{
  public static String getBackupPath(String dbName,
                                     int partitionId,
                                     String backupRoot,
                                     String type)
  {
    // The root is used as given, e.g. ("db1", 3, "/bk", "FULL") gives "/bk/db1/3/FULL".
    StringBuffer buff = new StringBuffer(backupRoot);
    buff.append("/")
        .append(dbName)
        .append("/")
        .append(partitionId)
        .append("/")
        .append(type);
    return buff.toString();
  }

  public static String getURL(String hostname,
                              int port,
                              String filePath)
  {
    StringBuffer buff = new StringBuffer("http://");
    buff.append(hostname)
        .append(":")
        .append(port)
        .append("/")
        .append("sendFile2?dirPath=")
        .append(filePath);

    return buff.toString();
  }

}
