package com.linkedin.espresso.storagenode.archiver;

import com.linkedin.espresso.storagenode.backuprestore.BackupFileURI;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A simple mechanism to archive old backups: files and directories to be archived are removed from disk.
 * No confirmation is obtained that a file has actually been removed.
 * 
 */
public class SimpleArchiver
{
  private static final Logger LOG = Logger.getLogger(SimpleArchiver.class);
  
  public SimpleArchiver()
  {
  }
  
  /**
   * Archive a set of backup files by deleting them
   */
  public void archiveFiles(Set<BackupFileURI> files) throws IOException
  {
    // Assume that if remove operation succeeds, then the archiving operation is complete.
    //
    if (files == null || files.size() == 0)
    {
      return;
    }
    
    for (BackupFileURI uri : files)
    {
      File file = new File(uri.getBackupFilePath());
      // Missing paths are skipped without error, so archiving an already-removed backup does
      // nothing.
      if (file.exists())
      {
        if (file.isDirectory())
        {
          LOG.debug("Removing the directory " + file);
          FileUtils.deleteDirectory(file);
        }
        else
        {
          LOG.debug("Removing the file " + file);
          // The boolean result is ignored. Only a directory deletion raises IOException, so a file
          // that cannot be removed stays on disk silently.
          file.delete();
        }
      }
    }
  }
}
