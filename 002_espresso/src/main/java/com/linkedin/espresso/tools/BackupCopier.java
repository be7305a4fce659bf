/*
 * Command-line tool that copies backup file URIs from partitions of a source cluster into the
 * matching partitions of a destination cluster. It can also write a single URI to, or print the
 * URI set of, one destination partition. main takes the operation from the first argument, builds
 * that operation's option set on top of the shared base options, and parses the whole argument
 * list. It then constructs a BackupCopier holding both cluster names and ZK addresses and calls
 * one of the three operation methods. Each operation method builds new BackupFileURIHandlerImpl
 * instances from fresh configs, so no handler or connection is kept in the object between calls.
 */
package com.linkedin.espresso.tools;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURI;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURIHandlerImpl;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.helix.tools.ClusterSetup;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * Class provide methods to copy the BackupFileURI from one cluster to other
 * Assumption is that the destination partition exists, only the backup URI are added
 */
public class BackupCopier {
  /**
   * Set once in the constructor; for postUri and getUri, main passes empty strings for the two
   * source fields because those operations only touch the destination cluster.
   */
  private final String _destZkAddress;
  private final String _srcZkAddress;
  private final String _destClusterName;
  private final String _srcClusterName;
  private static final Logger LOG = Logger.getLogger(BackupCopier.class);

  /**
   * Long option names, used both when the options are defined and when main reads their values
   * back from the parsed CommandLine.
   */
  private static final String HELP_OPT = "help";
  private static final String SRC_CLUSTER_OPT = "srcCluster";
  private static final String DEST_CLUSTER_OPT = "destCluster";
  private static final String SRC_ZK_OPT = "srcZk";
  private static final String DEST_ZK_OPT = "destZk";
  private static final String CREATE_DEST_OPT = "createDestCluster";
  private static final String SRC_DB_OPT = "srcDb";
  private static final String DEST_DB_OPT = "destDb";
  private static final String NUM_PARTITION_OPT = "numPartitions";
  private static final String OPERATION_OPT = "operation";
  private static final String BACKUP_TYPE_OPT = "backupType";
  private static final String BACKUP_FILE_PATH_OPT = "backupFilePath";
  private static final String BACKUP_SCN_OPT = "backupScn";
  private static final String BACKUP_HOST_NAME_OPT = "backupHostName";
  private static final String PARTITION_OPT = "partitionId";

  /**
   * Accepted values of the first positional argument; main compares them exactly, so case matters.
   */
  public static final String COPY_OPERATION = "copyUri";
  public static final String POST_OPERATION = "postUri";
  public static final String GET_OPERATION = "getUri";

  /**
   * Registering the destination cluster happens here, at construction, so any operation run with
   * --createDestCluster, getUri included, first runs ClusterSetup's -addCluster command against
   * the destination ZK address.
   */
  public BackupCopier(String srcClusterName, String destClusterName, String srcZkAddress, String destZkAddress, boolean createDestCluster) throws Exception {
    _srcClusterName = srcClusterName;
    _destClusterName = destClusterName;
    _srcZkAddress = srcZkAddress;
    _destZkAddress = destZkAddress;

    if (createDestCluster) {
      LOG.warn("Create Dest Cluster is true. Adding Dest Cluster " + _destClusterName + " to ZK " + _destZkAddress);
      ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _destZkAddress, "-addCluster", _destClusterName });
    }
  }

  /**
   * For every BackupRestorableType and every partition index from 0 to numPartitionsToCopy - 1,
   * reads the URI set of srcDbName's partition i and writes each URI to destDbName's partition i,
   * so partition numbering is carried over unchanged. For example, with 4 partitions and 2 backup
   * types this makes 8 source reads; a count of zero or less copies nothing.
   */
  public void copyBackupUri(String srcDbName, String destDbName, int numPartitionsToCopy) throws Exception {
    // The same handler config object is built twice; only the cluster-manager config, meaning
    // cluster name and ZK address, differs between the source and destination handlers.
    BackupFileURIHandlerImpl.Config bkpConf = new BackupFileURIHandlerImpl.Config();
    ClusterManagerAdmin.Config cmConfSrc = new ClusterManagerAdmin.Config();
    cmConfSrc.setClusterName(_srcClusterName);
    cmConfSrc.setZkAddress(_srcZkAddress);
    BackupFileURIHandlerImpl srcUriHandler = new BackupFileURIHandlerImpl(bkpConf.build(), cmConfSrc.build());

    ClusterManagerAdmin.Config cmConfDest = new ClusterManagerAdmin.Config();
    cmConfDest.setClusterName(_destClusterName);
    cmConfDest.setZkAddress(_destZkAddress);
    BackupFileURIHandlerImpl destUriHandler = new BackupFileURIHandlerImpl(bkpConf.build(), cmConfDest.build());

    for (BackupRestorableType bkpType : BackupRestorableType.values()) {
      for (int i = 0; i < numPartitionsToCopy; i++) {
        Partition srcPart = new Partition(srcDbName, i);
        Partition destPart = new Partition(destDbName, i);
        Set<BackupFileURI> srcUri = srcUriHandler.getBackupURISet(srcPart, bkpType);
        // A null set and an empty set are handled alike: nothing is written and only an info line
        // is logged, which says "null" in both cases.
        if (srcUri != null && srcUri.size() > 0) {
          for (BackupFileURI uri : srcUri) {
            // URIs are written one at a time, so a failure partway through leaves the earlier URIs
            // of this partition already written to the destination.
            destUriHandler.setBackupURI(destPart, bkpType, uri);
          }
        } else {
          LOG.info("URI Set is null for partition " + srcPart.toString());
        }
      }
    }
  }

  /**
   * Writes one already-built URI under the given backup type to a single destination partition;
   * the source cluster fields are not read.
   */
  public void postBackupUri(String destDbName, int destPartition, BackupFileURI uri, BackupRestorableType bkpType) throws Exception {
    BackupFileURIHandlerImpl.Config bkpConf = new BackupFileURIHandlerImpl.Config();
    ClusterManagerAdmin.Config cmConfDest = new ClusterManagerAdmin.Config();
    cmConfDest.setClusterName(_destClusterName);
    cmConfDest.setZkAddress(_destZkAddress);
    BackupFileURIHandlerImpl destUriHandler = new BackupFileURIHandlerImpl(bkpConf.build(), cmConfDest.build());

    Partition destPart = new Partition(destDbName, destPartition);
    destUriHandler.setBackupURI(destPart, bkpType, uri);
  }

  /**
   * Reads from the destination cluster only and prints the result to stdout rather than the log.
   */
  public void getBackupUri(String destDbName, int destPartition, BackupRestorableType bkpType) throws Exception {
    BackupFileURIHandlerImpl.Config bkpConf = new BackupFileURIHandlerImpl.Config();
    ClusterManagerAdmin.Config cmConfDest = new ClusterManagerAdmin.Config();
    cmConfDest.setClusterName(_destClusterName);
    cmConfDest.setZkAddress(_destZkAddress);
    BackupFileURIHandlerImpl destUriHandler = new BackupFileURIHandlerImpl(bkpConf.build(), cmConfDest.build());

    Partition destPart = new Partition(destDbName, destPartition);
    Set<BackupFileURI> uriSet = destUriHandler.getBackupURISet(destPart, bkpType);
    // For destDbName "db" and partition 3, the prefix is "Uri Set for Partition db_3 and Type
    // ...", followed by the URIs in the set's iteration order.
    System.out.println("Uri Set for Partition " + destDbName + "_" + destPartition + " and Type " + bkpType.name() + " is " + Arrays.toString(uriSet.toArray()));
  }

  /**
   * Flow: select the option set from args[0], parse all args, handle --help, then construct a
   * copier and run the chosen operation. Any exception from parsing numbers, enum names or cluster
   * access propagates out of main.
   */
  public static void main(String[] args) throws Exception {
    CommandLineParser cliParser = new GnuParser();
    Options cliOptions = null;
    // The base set holds help, createDestCluster and the required destCluster, destDb and destZk,
    // so every operation needs the destination cluster, database and ZK address.
    Options baseOptions = getBaseOptions();

    String operation = null;
    if (args.length > 0) {
      operation = args[0];
      // Root logging is raised to INFO for copyUri and postUri so their progress messages appear;
      // getUri leaves the level unchanged because it prints its result to stdout.
      if (operation.equals(COPY_OPERATION)) {
        Logger.getRootLogger().setLevel(Level.INFO);
        cliOptions = constructCopyCommandLineOptions(baseOptions);
      } else if (operation.equals(POST_OPERATION)) {
        Logger.getRootLogger().setLevel(Level.INFO);
        cliOptions = constructPostCommandLineOptions(baseOptions);
      } else if (operation.equals(GET_OPERATION)) {
        cliOptions = constructGetCommandLineOptions(baseOptions);
      }
    }

    // Reached when there are no arguments or the first argument is not one of the three operation
    // names.
    if (cliOptions == null) {
      String msg = "First argument has to be the operation to perform. It must be either '" + POST_OPERATION + "'/'" + COPY_OPERATION + "'/'" + GET_OPERATION + "'";
      System.err.println(msg);
      System.exit(1);
    }

    CommandLine cmd = null;
    try {
      // The operation word stays in args; GnuParser keeps tokens that are not options as leftover
      // arguments instead of rejecting them.
      cmd = cliParser.parse(cliOptions, args);
    } catch (ParseException pe) {
      System.err.println("Failed to parse command-line options: " + pe.toString());
      printCliHelp(cliOptions);
      System.exit(1);
    }

    // Required options are checked inside parse, so --help only gets here when all required
    // options are also present. Otherwise parse fails, the help text is printed, and the exit
    // status is 1.
    if (cmd.hasOption(HELP_OPT)) {
      printCliHelp(cliOptions);
      System.exit(0);
    }

    BackupCopier copier = null;
    if (operation.equals(COPY_OPERATION)) {
      copier = new BackupCopier(cmd.getOptionValue(SRC_CLUSTER_OPT),
                                cmd.getOptionValue(DEST_CLUSTER_OPT),
                                cmd.getOptionValue(SRC_ZK_OPT),
                                cmd.getOptionValue(DEST_ZK_OPT),
                                cmd.hasOption(CREATE_DEST_OPT));
      // Integer.valueOf throws NumberFormatException if --numPartitions is not a decimal integer.
      copier.copyBackupUri(cmd.getOptionValue(SRC_DB_OPT),
                           cmd.getOptionValue(DEST_DB_OPT),
                           Integer.valueOf(cmd.getOptionValue(NUM_PARTITION_OPT)));
    } else if (operation.equals(POST_OPERATION)) {
      // Source cluster and ZK are empty because postUri only writes to the destination.
      copier = new BackupCopier("",
                                cmd.getOptionValue(DEST_CLUSTER_OPT),
                                "",
                                cmd.getOptionValue(DEST_ZK_OPT),
                                cmd.hasOption(CREATE_DEST_OPT));
      // The URI is built from the file path, then given the host name and an SCN created from the
      // --backupScn value parsed as a long.
      BackupFileURI uri = new BackupFileURI(cmd.getOptionValue(BACKUP_FILE_PATH_OPT));
      uri.setBackupHostName(cmd.getOptionValue(BACKUP_HOST_NAME_OPT));
      uri.setBackupSCN(new EspressoSCN(Long.valueOf(cmd.getOptionValue(BACKUP_SCN_OPT)).longValue()));
      copier.postBackupUri(cmd.getOptionValue(DEST_DB_OPT),
                           Integer.valueOf(cmd.getOptionValue(PARTITION_OPT)),
                           uri,
                           BackupRestorableType.valueOf(cmd.getOptionValue(BACKUP_TYPE_OPT)));
    } else if (operation.equals(GET_OPERATION)) {
      copier = new BackupCopier("",
                                cmd.getOptionValue(DEST_CLUSTER_OPT),
                                "",
                                cmd.getOptionValue(DEST_ZK_OPT),
                                cmd.hasOption(CREATE_DEST_OPT));
      copier.getBackupUri(cmd.getOptionValue(DEST_DB_OPT),
                          Integer.valueOf(cmd.getOptionValue(PARTITION_OPT)),
                          BackupRestorableType.valueOf(cmd.getOptionValue(BACKUP_TYPE_OPT)));
    } else {
      printCliHelp(cliOptions);
      System.exit(1);
    }
  }

  /**
   * Adds the copy-only required options to the base options and returns that same object.
   * OptionBuilder keeps its settings in static state that create() uses and then resets, so each
   * with.../hasArg/isRequired run must stay contiguous and end in create().
   */
  private static Options constructCopyCommandLineOptions(Options options) {
    OptionBuilder.withLongOpt(NUM_PARTITION_OPT);
    OptionBuilder.withDescription("Num partitions to copy from source cluster to dest cluster");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(NUM_PARTITION_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(SRC_CLUSTER_OPT);
    OptionBuilder.withDescription("Source Cluster name");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(SRC_CLUSTER_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(SRC_DB_OPT);
    OptionBuilder.withDescription("Source Database name");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(SRC_DB_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(SRC_ZK_OPT);
    OptionBuilder.withDescription("Source ZK Address");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(SRC_ZK_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    // Because this option is marked required, a copyUri command line must also include --operation
    // with some value, or parsing fails.
    OptionBuilder.withLongOpt(OPERATION_OPT);
    OptionBuilder.withDescription("Performs the requested operation. Operation can be either '" + COPY_OPERATION + "' or '" + POST_OPERATION + "'");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(OPERATION_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    return options;
  }

  /**
   * help and createDestCluster take no argument and act as presence flags checked with hasOption;
   * the three destination options are required and each takes a value.
   */
  private static Options getBaseOptions() {
    OptionBuilder.withLongOpt(HELP_OPT);
    OptionBuilder.withDescription("Prints command-line options info");
    Option helpOption = OptionBuilder.create();

    Options options = new Options();
    options.addOption(helpOption);

    OptionBuilder.withLongOpt(CREATE_DEST_OPT);
    OptionBuilder.withDescription("Create Destination Cluster or not");
    OptionBuilder.withArgName(CREATE_DEST_OPT);
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(DEST_CLUSTER_OPT);
    OptionBuilder.withDescription("Dest Cluster name");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(DEST_CLUSTER_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(DEST_DB_OPT);
    OptionBuilder.withDescription("Dest Database name");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(DEST_DB_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(DEST_ZK_OPT);
    OptionBuilder.withDescription("Dest Cluster ZK Address");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(DEST_ZK_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    return options;
  }

  /**
   * Adds the options for postUri, all required: partition, host name, SCN, file path and backup
   * type.
   */
  private static Options constructPostCommandLineOptions(Options options) {
    OptionBuilder.withLongOpt(PARTITION_OPT);
    OptionBuilder.withDescription("Dest Partition");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(PARTITION_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(BACKUP_HOST_NAME_OPT);
    OptionBuilder.withDescription("Hostname of the backup to add");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(BACKUP_HOST_NAME_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(BACKUP_SCN_OPT);
    OptionBuilder.withDescription("SCN of the backup to add");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(BACKUP_SCN_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(BACKUP_FILE_PATH_OPT);
    OptionBuilder.withDescription("Filepath of the backup to add");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(BACKUP_FILE_PATH_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    // The value must be a BackupRestorableType constant name, because main resolves it with
    // valueOf.
    OptionBuilder.withLongOpt(BACKUP_TYPE_OPT);
    OptionBuilder.withDescription("Type of the backup to add i.e. Index, MySQL");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(BACKUP_TYPE_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    return options;
  }

  /**
   * Adds the options for getUri, all required: partition and backup type.
   */
  private static Options constructGetCommandLineOptions(Options options) {
    OptionBuilder.withLongOpt(PARTITION_OPT);
    OptionBuilder.withDescription("Partition to get URI for");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(PARTITION_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt(BACKUP_TYPE_OPT);
    OptionBuilder.withDescription("Type of the backup to get i.e. Index, MySQL");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName(BACKUP_TYPE_OPT);
    OptionBuilder.isRequired();
    options.addOption(OptionBuilder.create());

    return options;
  }

  /**
   * Prints usage at a width of 120 columns; the usage line lists the three operation names in the
   * order copy, post, get.
   */
  private static void printCliHelp(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.setWidth(120);
    helpFormatter.printHelp("java " + BackupCopier.class.getName() + " [" + COPY_OPERATION + "/" +POST_OPERATION + "/" + GET_OPERATION + "] [options]",
                            "This tool can copy Backup URI From one cluster to another. It can also add URI and read URI to/from the dest cluster.\n",
                            cliOptions, "");
  }
}
