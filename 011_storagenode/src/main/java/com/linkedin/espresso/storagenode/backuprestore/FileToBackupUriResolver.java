/*
 * Turns a local backup archive file into a BackupFileURI for a partition. The file name is first
 * checked against the parent resolver's pattern for that partition. The SCN's generation and
 * sequence are then cut out of the name, and the local host's canonical name is recorded as the
 * backup host.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;

public class FileToBackupUriResolver extends BackupPathResolver
{
  public FileToBackupUriResolver(String root, BackupRestorableType backupType)
  {
    // The enum constant's name is used as the parent's backup type string.
    super(root, backupType.name());
  }

  public BackupFileURI filePathToBackupURI(Partition p, File backupFile) throws IOException
  {
    String name = backupFile.getName();
    BackupFileURI uri = new BackupFileURI(backupFile.getAbsolutePath());
    Matcher m = getMatcher(p, name);
    if(!m.matches())
    {
      throw new IllegalArgumentException("backup file name doesn't match partition. File name is " + name
                                         + ":"
                                         + backupFile.getName()
                                         + " path:"
                                         + backupFile.getAbsolutePath()
                                         + " partition is ("
                                         + p.getDbName()
                                         + ","
                                         + p.getPartitionId()
                                         + ").");
    }

    // E.g. a name ending "_generation_3_sequence_1200.tgz" gives generation "3" and sequence
    // "1200"; the first occurrence of each marker is used.
    String generation = backupFile.getName()
                                  .substring(name.indexOf("_generation_")+"_generation_".length(),
                                             name.indexOf("_sequence_"));

    String sequence = backupFile.getName()
                                .substring(name.indexOf("_sequence_")+"_sequence_".length(),
                                           name.indexOf(".tgz"));

    uri.setBackupHostName(InetAddress.getLocalHost().getCanonicalHostName());
    // Non-numeric parts throw NumberFormatException here; getLocalHost above may throw
    // UnknownHostException, which is an IOException.
    uri.setBackupSCN(new EspressoSCN(Integer.valueOf(generation).intValue(),
                                              Integer.valueOf(sequence).intValue()));
    return uri;
  }
}
