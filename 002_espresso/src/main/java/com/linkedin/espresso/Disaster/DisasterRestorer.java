/*
 * Restores every partition of one database, numbered 0 to numPartitions-1, from backup files on an
 * NFS path onto the storage nodes of a Helix-managed cluster, then writes a JSON record of the SCN
 * each partition was restored to. restoreDatabaseFromNfs picks the best backup per partition with
 * findBackupFile, asks Helix through selectState which instances hold each partition in the ideal
 * state, and queues partitions per instance. A fixed thread pool runs RestorerThread tasks that
 * drain those shared queues, each sending an HTTP restore request to an instance's admin port
 * through restorePartitionHttp. The constructor connects to ZooKeeper, so shutdown must follow the
 * restore to disconnect, as main does.
 */
package com.linkedin.espresso.Disaster;

import com.linkedin.espresso.DataReplicator.PartitionReplicationProgressRecord;
import com.linkedin.espresso.cli.CLIArgument;
import com.linkedin.espresso.cli.CLIArgumentParser;
import com.linkedin.espresso.cli.CLIFlag;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.TimeFormat;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURI;
import com.linkedin.espresso.storagenode.backuprestore.FileToBackupUriResolver;
import com.linkedin.espresso.storagenode.cluster.NodeSelector;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.messaging.CriteriaEvaluator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class DisasterRestorer {

  /**
   * Directory inside a partition's backup directory whose modification time acts as a cutoff in
   * findBackupFile: only backups modified strictly before it are considered.
   */
  private static final String ISILON_FILER_TMP_DIRECTORY_NAME = ".tmp-working-dir";
  private static final String UTF_8 = "UTF-8";
  private final String _nfsPath;
  private final HelixManager _helixMgr;
  private final NodeSelector _insSelector;
  private final int _adminPort;
  /**
   * The constructor always overwrites this default; it bounds how long restoreDatabaseFromNfs
   * waits for the restore tasks.
   */
  private int _timeoutMins = 300;

  private static final Logger LOG = Logger.getLogger(DisasterRestorer.class);

  public DisasterRestorer(String nfsPath, String clusterName, String zkAddress, int adminPort,
      int timeoutMins) throws Exception {
    _nfsPath = nfsPath;
    // Joins the cluster as an administrator and connects right away, so a failure to reach
    // ZooKeeper propagates out of the constructor.
    _helixMgr =
        HelixManagerFactory.getZKHelixManager(clusterName, "DisasterRecovery",
            InstanceType.ADMINISTRATOR, zkAddress);
    _helixMgr.connect();
    _insSelector = new NodeSelector(_helixMgr);
    _adminPort = adminPort;
    _timeoutMins = timeoutMins;
    LOG.info("Admin port : " + _adminPort + "; nfsPath : " + _nfsPath + "; Cluster name : "
        + clusterName + "; zkAddress : " + zkAddress + "; timeoutMins : " + _timeoutMins);
  }

  /**
   * Shared by every selectState call to query Helix for the instances that hold a partition.
   */
  private final CriteriaEvaluator _eval = new CriteriaEvaluator();

  /**
   * Restore all partitions of a database from an NFS backup store to the storage nodes of the
   * Cluster and write the per-partition SCN progress record to a file.
   */
  public void restoreDatabaseFromNfs(String dbName, int numPartitions, String storageNodes,
      int concurrencyLevel, BackupRestorableType bkpRestorableType, boolean bestEffortMode,
      String progressRecordFile) throws IOException {

    // FileWriter truncates an existing file, and the file is opened before any restore work, so a
    // bad path fails before anything is restored.
    BufferedWriter progressRecordFileWriter = new BufferedWriter(new FileWriter(progressRecordFile));

    // Create a Resolver
    FileToBackupUriResolver resolver = new FileToBackupUriResolver(_nfsPath, bkpRestorableType);
    // This is the list of instances in the Cluster to restore
    List<String> _clusterInstances = new ArrayList<String>();

    // "*" takes every node the NodeSelector reports; otherwise the list is split on commas and
    // trimmed, e.g. "a_1, b_2" gives [a_1, b_2].
    if (storageNodes.equals("*")) {
      _clusterInstances = _insSelector.selectAllNodes();
    } else {
      String[] restoreNodes = storageNodes.split(",");
      for (String node : restoreNodes) {
        _clusterInstances.add(node.trim());
      }
    }
    LOG.info("The Storage nodes to restore are " + _clusterInstances.toString());

    /*
     * This member tracks the list of partitions to restore for each of the storage nodes to
     * restore
     */
    Map<String, Queue<Partition>> _restoreQueuePerInstance = new HashMap<String, Queue<Partition>>();
    // Synchronized because it is shared with every RestorerThread, which read it from pool
    // threads.
    Map<Partition, File> bkpFiles = Collections.synchronizedMap(new HashMap<Partition, File>());

    for (String ins : _clusterInstances) {
      // A concurrent queue because several tasks for the same instance poll it at once; each poll
      // hands a partition to exactly one of them.
      _restoreQueuePerInstance.put(ins, new ConcurrentLinkedQueue<Partition>());
    }
    // Get all relevant partitions to restore to each instance

    for (int i = 0; i < numPartitions; i++) {
      Partition p = new Partition(dbName, i);

      try {
        // Partitions with no backup or an I/O error are skipped and never queued, so they get no
        // entry in the progress record.
        File bkpFile = findBackupFile(p, resolver);

        // Add to the backupURI map
        if (bkpFile == null) {
          LOG.error("Could not find a backup file for partition " + p.toString() + ".");
          continue;
        }
        bkpFiles.put(p, bkpFile);
        LOG.info("Latest backup file for partition " + p.toString() + " is "
            + bkpFile.getCanonicalPath());
      } catch (IOException e) {
        LOG.error("Exception while accessing the backup file for partition " + p.toString());
        continue;
      }
      // "%" matches any state, so every instance assigned this partition in the ideal state is
      // returned, one per replica.
      List<String> instancesToRestore = selectState(p, "%");

      LOG.info("Instances to restore for Partition " + p.toString() + " are "
          + StringUtils.join(instancesToRestore.toArray()));
      for (String insToRestore : instancesToRestore) {
        // Instances outside the selected node list are skipped, so narrowing storageNodes narrows
        // where each partition is restored.
        if (_restoreQueuePerInstance.containsKey(insToRestore)) {
          _restoreQueuePerInstance.get(insToRestore).add(p);
        } else {
          LOG.debug("Instance " + insToRestore + " has offline state for partition "
              + p.toString() + " but is not in the list of Instances to restore. Skipping.");
        }
      }
    }
    LOG.info("Found backups for " + bkpFiles.size() + " partitions");
    // E.g. 8 partitions with 7 backups found ends the JVM with status 1 unless bestEffortMode is
    // set; no restore is attempted and no progress is written.
    if (bkpFiles.size() < numPartitions && !bestEffortMode) {
      LOG.info("Exiting since we did not find backups for all partitions. Consider using best effort mode.");
      System.exit(1);
    }
    // Start instances number of threads equal to the concurrency level
    ExecutorService executor = Executors.newFixedThreadPool(Math.min(_clusterInstances.size() * concurrencyLevel, 100));

    // Start up all the restore threads
    List<Future<Map<Partition, RestoreResult>>> results =
        new ArrayList<Future<Map<Partition, RestoreResult>>>();

    int numTasks = 0;
    for (String ins : _clusterInstances) {
      if (_restoreQueuePerInstance.get(ins).size() <= 0) {
        LOG.info("No partitions to restore on this instance " + ins);
        continue;
      }

      LOG.info("Restore list for instance " + ins + " is "
          + StringUtils.join(_restoreQueuePerInstance.get(ins).toArray()));
      // Start up concurrencyLevel number of threads for this instance
      Queue<Partition> allPartitionsOnInstance = _restoreQueuePerInstance.get(ins);
      // concurrencyLevel tasks share one instance's queue, so at most that many restores run
      // against one instance at a time; main always passes 1.
      for (int i = 0; i < concurrencyLevel; i++) {
        results.add(executor.submit(new RestorerThread(ins, allPartitionsOnInstance, bkpFiles,
            bkpRestorableType)));
        numTasks++;
      }
    }

    LOG.info("Number of submitted tasks are " + numTasks);
    // Lets the submitted tasks finish and refuses new ones, but does not wait; the loop below does
    // the waiting.
    executor.shutdown();

    // wait for everything to be done
    long endTime = System.currentTimeMillis() + _timeoutMins * 60L * 1000;

    // Every 5 seconds the finished futures are counted again from zero; an interrupt just restarts
    // the loop.
    while (System.currentTimeMillis() < endTime) {
      int numDone = 0;
      for (Future<Map<Partition, RestoreResult>> result : results) {
        if (result.isDone()) {
          numDone++;
          LOG.info("Num restore tasks done are " + numDone);
        }
      }
      if (numDone < numTasks) {
        try {
          Thread.sleep(5000);
          continue;
        } catch (InterruptedException e) {
          continue;
        }
      } else {
        LOG.info("All restore tasks are finished.");
        break;
      }
    }
    // On timeout the process exits with status 1 without collecting results or writing the
    // progress file.
    if (System.currentTimeMillis() > endTime) {
      LOG.error("The Restore operation for the Cluster has timed out");
      // We've reached a timeout
      System.exit(1);
    }

    // We are all done, Now lets look at the result of the operation
    Map<Partition, java.util.List<RestoreResult>> allPartitionResults =
        new HashMap<Partition, java.util.List<RestoreResult>>();
    // A partition queued on several instances yields one result per instance, so each partition
    // maps to a list with one entry per replica that took it.
    for (Future<Map<Partition, RestoreResult>> result : results) {
      try {
        Map<Partition, RestoreResult> summaryResult = result.get();

        // Add each result to the ALL Partitions map
        for (Partition p : summaryResult.keySet()) {
          if (allPartitionResults.containsKey(p)) {
            allPartitionResults.get(p).add(summaryResult.get(p));
          } else {
            List<RestoreResult> newResult = new ArrayList<RestoreResult>();
            newResult.add(summaryResult.get(p));
            allPartitionResults.put(p, newResult);
          }
        }
      } catch (Exception e) {
        LOG.error("Error accessing the future", e);
      }
    }
    // TODO : Possibly make these results pretty-printed
    LOG.info("-------------------------- Summary Stats ------------------------------");
    LOG.info("Result : " + allPartitionResults.toString());

    PartitionReplicationProgressRecord record =
        new PartitionReplicationProgressRecord(dbName + "_progress");
    for (Map.Entry<Partition, List<RestoreResult>> resultSet : allPartitionResults.entrySet()) {
      // The first successful result wins; if every replica failed the first result is kept, whose
      // SCN is the EspressoSCN(-1, -1) set by RestorerThread.
      RestoreResult chosenResult = resultSet.getValue().get(0);
      for (RestoreResult r : resultSet.getValue()) {
        if (r._isSuccess) {
          chosenResult = r;
          break;
        }
      }
      EspressoSCN scnForThisPartition = chosenResult._scnRestoredTo;
      // Record key is the database name and partition id joined by an underscore, e.g. "MyDB_3".
      String partitionName =
          resultSet.getKey().getDbName() + "_" + resultSet.getKey().getPartitionId();
      record.setPartitionProgress(partitionName, scnForThisPartition.getSCN());
    }

    // Written only after every future is collected, so the record covers only partitions some task
    // actually attempted.
    writeProgressToFile(progressRecordFileWriter, record);
    progressRecordFileWriter.close();
    LOG.info("SCN progress record of the Cluster Restore is stored in " + progressRecordFile);

  }

  /**
   * Serializes the record with Jackson into a string and writes it to the given writer; the caller
   * owns the writer and closes it. INDENT_OUTPUT is set on the mapper's config before writeValue
   * so the JSON is pretty-printed.
   */
  static void writeProgressToFile(BufferedWriter fileWriter,
      PartitionReplicationProgressRecord record) throws JsonGenerationException,
      JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    SerializationConfig serializationConfig = mapper.getSerializationConfig();
    serializationConfig.set(SerializationConfig.Feature.INDENT_OUTPUT, true);

    StringWriter sw = new StringWriter();
    mapper.writeValue(sw, record);

    fileWriter.write(sw.toString());
  }

  /**
   * Simple Struct to hold the result of the RestoreThread
   */
  private class RestoreResult {
    public boolean _isSuccess;
    public EspressoSCN _scnRestoredTo;
    public String _instance;

    public RestoreResult() {
      _scnRestoredTo = new EspressoSCN(-1, -1);
      _instance = "";
    }

    @Override
    public String toString() {
      return "SCN : " + _scnRestoredTo.toString() + ", Is Success : " + _isSuccess + "; Instance "
          + _instance;
    }
  }

  /**
   * A single threaded Restore processor
   * 
   */
  private class RestorerThread implements Callable<Map<Partition, RestoreResult>> {

    // The Instance that we are issuing commands to
    private final String _instanceName;
    // The set of partitions to restore
    private final Queue<Partition> _partitionsToRestore;
    // The resolver for this set of partitions
    private final FileToBackupUriResolver _resolver;

    private final Map<Partition, File> _bkpFiles;

    public RestorerThread(String instanceName, Queue<Partition> partitionsToRestore,
        Map<Partition, File> bkpFiles, BackupRestorableType bkpRestorableType) {
      _instanceName = instanceName;
      _partitionsToRestore = partitionsToRestore;
      _resolver = new FileToBackupUriResolver(_nfsPath, bkpRestorableType);
      _bkpFiles = bkpFiles;
    }

    @Override
    public Map<Partition, RestoreResult> call() {
      Map<Partition, RestoreResult> restoreResult = new HashMap<Partition, RestoreResult>();

      // Process each partition until you've looked at all of them
      while (true) {
        // The queue is never refilled once tasks start, so an empty poll (null) means all this
        // instance's work is handed out and the task ends.
        Partition p = _partitionsToRestore.poll();
        if (p == null) {
          return restoreResult;
        }

        RestoreResult result = new RestoreResult();
        result._isSuccess = false;
        result._scnRestoredTo = new EspressoSCN(-1, -1);
        result._instance = _instanceName;

        // Every queued partition has an entry here, since partitions without a backup are never
        // queued.
        File bkpPath = _bkpFiles.get(p);
        try {
          LOG.info("Trying to restore partition " + p.toString() + " on instance " + _instanceName
              + " using file " + bkpPath.getCanonicalPath());
          result._isSuccess = restorePartitionHttp(_instanceName, p, bkpPath.getCanonicalPath());
          // The SCN of the file from the file name
          if (result._isSuccess) {
            // The restored SCN is parsed from the backup file through the resolver, and only after
            // the admin server reported success.
            result._scnRestoredTo = _resolver.filePathToBackupURI(p, bkpPath).getBackupSCN();
          }
        } catch (Exception e) {
          LOG.error("Cannot restore Partition " + p.toString()
              + " since we cannot find backup file for it");
        }
        restoreResult.put(p, result);
      }
    }
  }

  /**
   * Looks in nfsPath/db/partitionId, keeps files the resolver accepts as backups and that are
   * older than the tmp directory, and picks the one with the highest SCN. On equal SCNs the
   * later-modified file wins, and equal times favour the file listed later. Returns null if the
   * directory cannot be listed or no file qualifies.
   */
  private final File findBackupFile(Partition partition, FileToBackupUriResolver resolver)
      throws IOException {
    // Find latest backup for the partition from NFS through the resolver
    File partitionBkpRootDir =
        new File(_nfsPath + File.separatorChar + partition.getDbName() + File.separatorChar
            + partition.getPartitionId());
    // With no tmp directory the cutoff stays at Long.MAX_VALUE, so every backup passes the time
    // check.
    long tmpDirLastModifiedTime = Long.MAX_VALUE;

    File tmpDir =
        new File(partitionBkpRootDir.getCanonicalPath() + File.separatorChar
            + ISILON_FILER_TMP_DIRECTORY_NAME);
    if (tmpDir.exists()) {
      tmpDirLastModifiedTime = tmpDir.lastModified();
    }
    // The currently stored SCN
    long scn = -1;

    File selectedBkp = null;
    File[] rootDir = partitionBkpRootDir.listFiles();
    if (rootDir == null) {
      LOG.warn("Cannot find a backup directory for " + partition.toString());

      return null;
    }

    for (File candidateBkp : rootDir) {

      LOG.debug("Inspecting file " + candidateBkp.getCanonicalPath());

      // Only look at files that are backups
      boolean isBkp = resolver.isBackupFile(partition, candidateBkp);

      // Additionally they should be readable and ready to be restored
      // TODO : Figure out how to get the real flag
      if (isBkp && candidateBkp.lastModified() < tmpDirLastModifiedTime) {
        LOG.debug("The file " + candidateBkp.getName() + " is a backup file.");
        BackupFileURI uri = resolver.filePathToBackupURI(partition, candidateBkp);
        LOG.debug("SCN is " + uri.getBackupSCN().getSCN());
        if (scn < uri.getBackupSCN().getSCN()) {
          // Candidate to be selected for restore
          LOG.debug("The file " + candidateBkp.getName() + " is a candidate backup file.");
          scn = uri.getBackupSCN().getSCN();
          selectedBkp = candidateBkp;
        } else if (scn == uri.getBackupSCN().getSCN()) {
          LOG.info("The candidate Backup has the same SCN as the Selected backup. " + scn);
          // Choose the one that is more recent
          if (candidateBkp.lastModified() >= selectedBkp.lastModified()) {
            LOG.info("The candidate backup " + candidateBkp.getCanonicalPath()
                + " is more recent. Making this the currently selected backup");
            selectedBkp = candidateBkp;
          }
        }
      }
    }
    return selectedBkp;
  }

  /**
   * Sends a GET restore request to the instance's admin server and returns true only for HTTP 200;
   * any exception, such as a bad URI or connection failure, yields false.
   */
  private boolean restorePartitionHttp(String instanceName, Partition p, String filePath) {
    boolean success = false;
    try {
      long startT = System.currentTimeMillis();
      // Send a restore request to the Admin Server of this instance. Wait for it to finish
      // ZK instances names are of the form <hostname>[_port]
      // Host name does not allow for underscores.
      // TODO : Move this parsing somewhere helix related
      String hostName = instanceName.split("_")[0];
      // Database name and file path are URL-encoded as UTF-8; the partition id is numeric and
      // needs no encoding.
      String httpUrl =
          "http://" + hostName + ":" + _adminPort + "/restore?" + "database="
              + URLEncoder.encode(p.getDbName(), UTF_8) + "&partition=" + p.getPartitionId()
              + "&fileLocation=" + URLEncoder.encode(filePath, UTF_8);
      URI uri = new URI(httpUrl);

      // issue a GET request to the URL
      URL url = uri.normalize().toURL();

      // make connection
      HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
      urlConn.setDoInput(true);
      urlConn.setUseCaches(false);

      // Sends the request and blocks until the server returns a status, so the call lasts as long
      // as the remote restore.
      int responseCode = urlConn.getResponseCode();

      LOG.info("Response code : " + responseCode);
      // return value
      if (responseCode == 200) {
        LOG.info("Restored the partition " + p.toString() + " successfully on the Storage node "
            + instanceName + ". Time taken: "
            + TimeFormat.formatTimespan(System.currentTimeMillis() - startT));
        success = true;
      } else {
        LOG.info("Could not restore the partition " + p.toString() + " on the Storage node "
            + instanceName + ". Received the error " + urlConn.getResponseMessage());
      }
    } catch (Exception e) {
      LOG.error("Received error while restoring partition " + p.toString()
          + " on the Storage node " + instanceName, e);
      success = false;
    }
    return success;
  }

  /**
   * Fields filled by CLIArgumentParser from their annotations; defaults apply when an argument is
   * omitted.
   */
  public static class Arguments {

    @CLIArgument(description = "The Path on NFS Where the backups are located. "
        + "This should be the full backup path for the Source Cluster.", argumentName = "NFS Path")
    public String nfsPath;

    @CLIArgument(description = "The name of the Cluster we are trying to Restore.", argumentName = "clusterName")
    public String clusterName;

    @CLIArgument(description = "The ZK Address of the Restore Cluster.", argumentName = "zkAddress")
    public String zkAddress;

    @CLIArgument(description = "The Database we are trying to restore.", argumentName = "dbName")
    public String dbName;

    @CLIArgument(description = "The number of partitions to restore.", argumentName = "numPartitions")
    public int numPartitions;

    @CLIArgument(description = "The admin port to send Restore request to.", argumentName = "adminPort")
    public int adminPort;

    @CLIArgument(description = "The timeout of the restore operation in minutes.", argumentName = "timeoutMins", defaultValue = "300")
    public int timeoutMins;

    @CLIArgument(description = "Comma separated list of Storage nodes to run the operation on. "
        + "All nodes are restored by default.", argumentName = "storageNodes", defaultValue = "*")
    public String storageNodes;

    /**
     * Compared case-sensitively with the enum names in main; an unmatched value falls back to
     * MySQL.
     */
    @CLIArgument(description = "Backup Restorable Type. i.e. MySQL, Indexes", argumentName = "bkpRestoreType", defaultValue = "MySQL")
    public String bkpRestoreType;

    @CLIFlag(description = "Best effort restore. Restore even if backup files are not found for all partitions."
        + "By default backup files must exist for all partitions", longOpt = "bestEffort")
    public boolean bestEffort;

    @CLIArgument(description = "File path to store the per-partition progress record."
        + " The admin need to manually upload the file to zookeeper DR progress record", argumentName = "partitionProgressFile", defaultValue = "/tmp/progressRecord.txt")
    public String progressRecordFile;
  }

  /**
   * Parses arguments, connects, restores with concurrency level 1 per instance, then disconnects;
   * an exit inside the restore skips the disconnect.
   */
  public static void main(String[] args) throws Exception {
    CLIArgumentParser<Arguments> scriptArgs =
        new CLIArgumentParser<Arguments>("Disaster Restorer", Arguments.class);
    Arguments parsedArgs = scriptArgs.startup(args);

    // A null result means the command line could not be parsed, so usage is shown and nothing
    // connects.
    if (parsedArgs == null) {
      scriptArgs.showUsage(true);
      LOG.error("Could not parse any arguments. Invalid Command Line.");
      return;
    }

    DisasterRestorer res =
        new DisasterRestorer(parsedArgs.nfsPath, parsedArgs.clusterName, parsedArgs.zkAddress,
            parsedArgs.adminPort, parsedArgs.timeoutMins);
    // MySQL is the fallback when no enum name equals the argument exactly.
    BackupRestorableType type = BackupRestorableType.MySQL;
    for (BackupRestorableType restoreType : BackupRestorableType.values()) {
      if (restoreType.name().equals(parsedArgs.bkpRestoreType)) {
        LOG.info("Setting the Backup Restorable type to " + restoreType.name());
        type = restoreType;
        break;
      }
    }
    res.restoreDatabaseFromNfs(parsedArgs.dbName, parsedArgs.numPartitions, parsedArgs.storageNodes,
        1, type, parsedArgs.bestEffort, parsedArgs.progressRecordFile);
    res.shutdown();
  }

  private void shutdown() {
    _helixMgr.disconnect();
  }

  /**
   * Queries Helix ideal states for the database resource and this partition across every
   * participant ("%") in the given state, and returns the "instanceName" value of each row; its
   * one caller passes "%" as the state.
   */
  private List<String> selectState(Partition p, String state) {

    List<String> instanceNames = new ArrayList<String>();

    Criteria criteria = new Criteria();
    criteria.setInstanceName("%");
    criteria.setRecipientInstanceType(InstanceType.PARTICIPANT);
    criteria.setResource(p.getDbName());
    criteria.setPartition(p.toString());
    criteria.setSessionSpecific(true);
    criteria.setDataSource(Criteria.DataSource.IDEALSTATES);
    criteria.setPartitionState(state);
    criteria.setSelfExcluded(false);

    List<Map<String, String>> s = _eval.evaluateCriteria(criteria, _helixMgr);
    for (Map<String, String> map : s) {
      // TODO: use enums
      String instanceName = map.get("instanceName");
      instanceNames.add(instanceName);
    }
    return instanceNames;
  }
}
