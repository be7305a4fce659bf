package com.linkedin.espresso.storagenode.archiver;

/**
 * ARCHIVED_COPYCOUNT is the metric key under which runTask reports how many backups a pass
 * trimmed.
 */
public class ArchiverConstants
{
  // These are the TaskMetrics Supported by Archiver
  public static final String ARCHIVED_COPYCOUNT = "ArchivedCopyCount";
}
