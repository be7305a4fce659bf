/*
 * Builds and recognizes backup archive names for a partition, under a root directory and a backup
 * type. backupSCNToFileName writes names like
 * backup_<type>_<partition>_startedutc_<millis>_generation_<g>_sequence_<s>.tgz. isBackupFile
 * accepts this form and an older one with backupgroup in place of startedutc, each optionally
 * ending in _tmp. getBackupStartedTimeUtcMillis reads the start time back only from the newer
 * form.
 */
package com.linkedin.espresso.common.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupPathResolver {
  public static final String PREFIX = "backup_";
  public static final String GENERATION = "_generation_";
  public static final String SEQUENCE = "_sequence_";
  public static final String BACKUPGROUP = "_backupgroup_";
  public static final String STARTED_UTC = "_startedutc_";
  public static final String SUFFIX = ".tgz";
  public static final String TEMP_FILE_SUFFIX = "_tmp";

  protected final String _root;
  protected final String _backupType;

  public BackupPathResolver(String root, String backupType) {
    super();
    _root = root;
    _backupType = backupType;
  }

  /**
   * Partition directories sit at root/dbName/partitionId; for example, root "/backups", db "mydb"
   * and partition 3 give "/backups/mydb/3".
   */
  public String getPartitionRootPath(Partition partition) {
    return _root + "/" + partition.getDbName() + "/" + partition.getPartitionId();
  }

  public String getBackupType() {
    return _backupType;
  }

  public boolean isBackupFile (Partition partition, File file) {
    final String fileName = file.getName();
    // This suffix check turns away names ending in _tmp before the pattern runs, so temporary
    // files never count as backups even though the pattern allows _tmp.
    if (!fileName.endsWith(SUFFIX)) {
      return false;
    }

    final Matcher m = getMatcher(partition, fileName);
    return m.matches();
  }

  public String backupSCNToFileName (Partition partition, EspressoSCN scn, long currentTimeInUtcMillis) {
    final StringBuilder filePrefix = new StringBuilder(PREFIX);
    filePrefix.append(_backupType).append("_").append(partition).append(STARTED_UTC+currentTimeInUtcMillis)
      .append(GENERATION+scn.getGeneration()).append(SEQUENCE+scn.getSequence()).append(SUFFIX);
    return filePrefix.toString();
  }

  public long getBackupStartedTimeUtcMillis (Partition partition, String name) {
    if (!isNewStyleBackupFileName(partition, name)) {
      // Older backupgroup names carry no start time, so they report 0.
      return 0;
    }

    // Takes the digits between _startedutc_ and _generation_; for example,
    // "..._startedutc_1700_generation_5..." gives 1700.
    String startUtcTimeInMillis = name.substring(name.indexOf(STARTED_UTC)+STARTED_UTC.length(), name.indexOf(GENERATION));
    return Long.valueOf(startUtcTimeInMillis);
  }

  protected Matcher getMatcher (Partition partition, String fileName) {
    final StringBuilder filePrefix = new StringBuilder(PREFIX);
    filePrefix.append(_backupType).append("_").append(partition.getDbName()).append("_").append(partition.getPartitionId())
      .append("_(backupgroup|startedutc)_\\d+_generation_\\d+_sequence_\\d+.tgz(_tmp)?");

    // The pattern is compiled anew on every call, and callers use matches(), so it must cover the
    // whole file name.
    final Pattern p = Pattern.compile(filePrefix.toString());
    final Matcher m = p.matcher(fileName);
    return m;
  }

  private boolean isNewStyleBackupFileName (Partition partition, String fileName) {
    final StringBuilder filePrefix = new StringBuilder(PREFIX);
    filePrefix.append(_backupType).append("_").append(partition.getDbName()).append("_").append(partition.getPartitionId())
      .append("_startedutc_\\d+_generation_\\d+_sequence_\\d+.tgz(_tmp)?");

    final Pattern p = Pattern.compile(filePrefix.toString());
    final Matcher m = p.matcher(fileName);
    return m.matches();
  }
}
