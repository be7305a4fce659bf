/*
 * Command-line tool that registers every database schema found in a schema registry as a Helix
 * resource in a cluster and then computes its partition placement. The schema registry and the
 * cluster can each be ZooKeeper-backed or file-backed, and main picks one of four branches from
 * the two mode options. Each branch builds a PropertyStore<Resource> for schemas and a HelixAdmin
 * for the cluster, then calls addDBSchemaAsResourcGroup. That call reads each schema and adds the
 * resource with its partition count under the MasterSlave state model. Rebalancing must follow the
 * adds, because it works on the resources those adds create.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceSerializer;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.file.FileHelixAdmin;
import com.linkedin.helix.manager.zk.ZKHelixAdmin;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStat;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreFactory;
import com.linkedin.helix.store.file.FilePropertyStore;
import com.linkedin.helix.tools.ClusterSetup;
import com.linkedin.helix.tools.IdealStateCalculatorForStorageNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddDBSchemaAsResourceGroup {
  public static final Logger LOG = Logger.getLogger(AddDBSchemaAsResourceGroup.class);
  /**
   * Long option names, used both to define the options and to read their values back in main.
   */
  public static final String help = "help";
  public static final String schemaMode = "schemaMode";
  public static final String schemaZkAddr = "schemaZkSvr";
  public static final String schemaRoot = "schemaRoot";
  public static final String clusterMode = "clusterMode";
  public static final String cluster = "cluster";
  public static final String clusterZkAddr = "clusterZkSvr";
  public static final String clusterRoot = "clusterRoot";
  public static final String replicas = "replicas";

  /**
   * Five options are marked required: schemaMode, schemaRoot, clusterMode, cluster and replicas,
   * so the parser rejects a command line missing any of them. schemaZkSvr, clusterZkSvr and
   * clusterRoot are optional here because whether they are needed depends on the chosen modes;
   * main checks them per branch. OptionBuilder keeps its settings in static fields between calls,
   * which is why the method is synchronized.
   */
  private static synchronized Options constructCommandLineOptions() {
    Option helpOption = OptionBuilder.withLongOpt(help).withDescription("Prints command-line options info")
        .create();

    Option schemaModeOption =
        OptionBuilder.withLongOpt(schemaMode).withDescription("Provide schema registry mode: zk (zookeeper-based) | file (file-based)")
            .create();
    // Each option takes exactly one value; setArgName only changes the placeholder text shown by
    // printUsage.
    schemaModeOption.setArgs(1);
    schemaModeOption.setRequired(true);
    schemaModeOption.setArgName("schemaMode: zk | file (Required)");

    Option zkServerOption =
        OptionBuilder.withLongOpt(schemaZkAddr).withDescription("Provide zk address for schema registry")
            .create();
    zkServerOption.setArgs(1);
    zkServerOption.setArgName("zk address for schema registry (Required only in zk schema mode)");

    Option schemaRootOption =
        OptionBuilder.withLongOpt(schemaRoot).withDescription("Provide schema root dir").create();
    schemaRootOption.setArgs(1);
    schemaRootOption.setRequired(true);
    schemaRootOption.setArgName("Schema root dir (Required)");

    Option clusterModeOption =
        OptionBuilder.withLongOpt(clusterMode).withDescription("Provide cluster mode: zk | file").create();
    clusterModeOption.setArgs(1);
    clusterModeOption.setRequired(true);
    clusterModeOption.setArgName("Cluster mode: zk | file (Required)");

    Option clusterOption =
        OptionBuilder.withLongOpt(cluster).withDescription("Provide cluster name").create();
    clusterOption.setArgs(1);
    clusterOption.setRequired(true);
    clusterOption.setArgName("Cluster name (Required)");

    Option replicaOption =
        OptionBuilder.withLongOpt(replicas).withDescription("Provide replicas").create();
    replicaOption.setArgs(1);
    replicaOption.setRequired(true);
    replicaOption.setArgName("Replicas (Required)");

    Option clusterZkSvrOption =
        OptionBuilder.withLongOpt(clusterZkAddr).withDescription("Provide cluster zk address").create();
    clusterZkSvrOption.setArgs(1);
    clusterZkSvrOption.setArgName("Cluster zk address (Required only in zk cluster mode)");

    Option clusterFileRootOption =
        OptionBuilder.withLongOpt(clusterRoot).withDescription("Provide root for file-based cluster").create();
    clusterFileRootOption.setArgs(1);
    clusterFileRootOption.setArgName("Root for file-based cluster (Required only in file cluster mode)");

    Options options = new Options();
    options.addOption(helpOption);
    options.addOption(schemaModeOption);
    options.addOption(zkServerOption);
    options.addOption(schemaRootOption);
    options.addOption(clusterModeOption);
    options.addOption(clusterOption);
    options.addOption(replicaOption);
    options.addOption(clusterZkSvrOption);
    options.addOption(clusterFileRootOption);

    return options;
  }

  public static void printUsage(Options cliOptions) {
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java " + AddDBSchemaAsResourceGroup.class.getName(), cliOptions);
  }

  /**
   * A ParseException, including one for a missing required option, is logged, the usage is printed
   * and the JVM exits with status 1. When this method returns, cmd is the parsed result.
   */
  public static CommandLine processCommandLineArgs(Options cliOptions, String[] cliArgs)
      throws Exception {
    CommandLineParser cliParser = new GnuParser();
    CommandLine cmd = null;

    try {
      cmd = cliParser.parse(cliOptions, cliArgs);
    } catch (ParseException e) {
      LOG.error("fail to parse command-line options:" + e.toString());
      printUsage(cliOptions);
      System.exit(1);
    }
    return cmd;
  }

  public static void main(String[] args)
      throws Exception {
    LOG.info("RUN AddDBSchemaAsResourceGroup at " + new Date(System.currentTimeMillis()));

    Options cliOptions = constructCommandLineOptions();
    CommandLine cmd = processCommandLineArgs(cliOptions,args);

    String schemaModeValue = cmd.getOptionValue(schemaMode);
    String clusterModeValue = cmd.getOptionValue(clusterMode);
    String schemaRootDir = cmd.getOptionValue(schemaRoot);
    String clusterName = cmd.getOptionValue(cluster);
    // A non-numeric replicas value throws NumberFormatException out of main without printing
    // usage.
    int replicaValue = Integer.parseInt(cmd.getOptionValue(replicas));

    // The mode values are compared case-sensitively against "zk" and "file". They are non-null
    // here because both options are required by the parser.
    if (schemaModeValue.equals("zk") && clusterModeValue.equals("zk")) {
      String schemaZkAddrValue = cmd.getOptionValue(schemaZkAddr);
      // construct schemaStore and clusterStore/setupTool
      String clusterZkAddrValue = cmd.getOptionValue(clusterZkAddr);
      // Both addresses are optional at parse time, so this branch checks them itself before
      // connecting anywhere.
      if (schemaZkAddrValue == null || clusterZkAddrValue == null) {
        LOG.error("Missing schema zk address | cluster zk address");
        printUsage(cliOptions);
        System.exit(1);
      }
      PropertyStore<Resource> schemaStore =
          PropertyStoreFactory.getZKPropertyStore(schemaZkAddrValue,
                                                  new ResourceSerializer.PropertyResourceSerializer(),
                                                  schemaRootDir);
      // The ZNRecordSerializer lets ZKHelixAdmin read and write ZNRecord data through this client.
      ZkClient zkClient = new ZkClient(clusterZkAddrValue);
      zkClient.setZkSerializer(new ZNRecordSerializer());
      HelixAdmin setupTool = new ZKHelixAdmin(zkClient);

      // add DBs as resourceGroups to the cluster
      List<DBSchema> dbSchemaList =
          addDBSchemaAsResourcGroup(schemaStore, clusterName, "MasterSlave", setupTool);

      // rebalance the cluster
      rebalanceZkBasedCluster(clusterName, dbSchemaList, replicaValue, clusterZkAddrValue);
    } else if (schemaModeValue.equals("zk") && clusterModeValue.equals("file")) {
      String schemaZkAddrValue = cmd.getOptionValue(schemaZkAddr);
      String clusterRootDir = cmd.getOptionValue(clusterRoot);
      if (schemaZkAddrValue == null || clusterRootDir == null) {
        LOG.error("Missing schema zk address | clusterRoot for file-based cluster");
        printUsage(cliOptions);
        System.exit(1);
      }

      // construct schemaStore and clusterStore/setupTool
      PropertyStore<Resource> schemaStore =
          PropertyStoreFactory.getZKPropertyStore(schemaZkAddrValue,
                                                  new ResourceSerializer.PropertyResourceSerializer(),
                                                  schemaRootDir);
      // The file-backed cluster store keeps ZNRecords as JSON under clusterRootDir.
      FilePropertyStore<ZNRecord> clusterStore =
          new FilePropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
                                          clusterRootDir,
                                          new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
      // This same admin instance is later handed to rebalanceFileBasedCluster, so the rebalance
      // reads the ideal states that the adds just wrote.
      HelixAdmin setupTool = new FileHelixAdmin(clusterStore);

      // add DBs as resourceGroups to the cluster
      List<DBSchema> dbSchemaList =
          addDBSchemaAsResourcGroup(schemaStore, clusterName, "MasterSlave", setupTool);

      // rebalance the cluster
      rebalanceFileBasedCluster(clusterName, dbSchemaList, replicaValue, setupTool);
    } else if (schemaModeValue.equals("file") && clusterModeValue.equals("zk")) {
      // A file-based schema registry needs no schema ZooKeeper address; only the cluster address
      // is checked.
      String clusterZkAddrValue = cmd.getOptionValue(clusterZkAddr);
      if (clusterZkAddrValue == null) {
        LOG.error("Missing cluster zk address in zk cluster mode");
        printUsage(cliOptions);
        System.exit(1);
      }

      // construct schemaStore and clusterStore/setupTool
      PropertyStore<Resource> schemaStore =
          new FilePropertyStore<Resource>(new ResourceSerializer.PropertyResourceSerializer(),
                                          schemaRootDir,
                                          new PropertyJsonComparator<Resource>(Resource.class));
      ZkClient zkClient = new ZkClient(clusterZkAddrValue);
      zkClient.setZkSerializer(new ZNRecordSerializer());
      HelixAdmin setupTool =
          new ZKHelixAdmin(zkClient);

      // add DBs as resourceGroups to the cluster
      List<DBSchema> dbSchemaList =
          addDBSchemaAsResourcGroup(schemaStore, clusterName, "MasterSlave", setupTool);

      // rebalance the cluster
      rebalanceZkBasedCluster(clusterName, dbSchemaList, replicaValue, clusterZkAddrValue);
    } else if (schemaModeValue.equals("file") && clusterModeValue.equals("file")) {
      // Only clusterRoot is needed here; schemaRootDir doubles as the root directory of the
      // file-based schema store.
      String clusterRootDir = cmd.getOptionValue(clusterRoot);
      if (clusterRootDir == null) {
        LOG.error("Missing clusterRoot in file cluster mode");
        printUsage(cliOptions);
        System.exit(1);
      }

      // construct schemaStore and clusterStore/setupTool
      PropertyStore<Resource> schemaStore =
          new FilePropertyStore<Resource>(new ResourceSerializer.PropertyResourceSerializer(), schemaRootDir,
                                          new PropertyJsonComparator<Resource>(Resource.class));
      FilePropertyStore<ZNRecord> clusterStore =
          new FilePropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
                                          clusterRootDir,
                                          new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
      HelixAdmin setupTool = new FileHelixAdmin(clusterStore);

      // add DBs as resourceGroups to the cluster
      List<DBSchema> dbSchemaList =
          addDBSchemaAsResourcGroup(schemaStore, clusterName, "MasterSlave", setupTool);

      // rebalance the cluster
      rebalanceFileBasedCluster(clusterName, dbSchemaList, replicaValue, setupTool);
    } else {
      // Reached when either mode is anything other than exactly "zk" or "file", for example "ZK".
      LOG.error("Unsupport schema mode:" + schemaModeValue);
      printUsage(cliOptions);
      System.exit(1);
    }
    LOG.info("END AddDBSchemaAsResourceGroup at " + new Date(System.currentTimeMillis()));
  }

  /**
   * Lists the property names under /schemata/db, drops any containing "/.svn" and sorts the rest
   * lexicographically. Resources are therefore added, and returned, in a fixed order. For names
   * ".../b.json", ".../a.json" and ".../.svn/x", only a then b remain. A failure while reading or
   * adding one entry propagates and leaves the resources added before it in the cluster.
   */
  private static List<DBSchema> addDBSchemaAsResourcGroup(PropertyStore<Resource> schemaStore,
                                                          String clusterName,
                                                          String stateModelDef,
                                                          HelixAdmin setupTool)
      throws Exception {
    List<String> keys = schemaStore.getPropertyNames("/schemata/db");
    // remove .svn entry
    Iterator<String> iter = keys.iterator();
    while (iter.hasNext()) {
      String eachKey = iter.next();
      // The list must be mutable, since both iter.remove here and Collections.sort below change it
      // in place.
      if (eachKey.indexOf("/.svn") != -1) {
        iter.remove();
      }
    }
    Collections.sort(keys);

    List<DBSchema> dbSchemaList = new ArrayList<DBSchema>();
    for (String key : keys) {
      DBSchema dbSchema = readDbSchema(schemaStore, key);
      LOG.info("Add resourceGroup -- dbName:" + dbSchema.getName() + ", partitions:" +
          dbSchema.getPartitionManager().getNumPartitions());

      // The partition count comes from the schema's partition manager. The stateModelDef argument
      // is "MasterSlave" in every call from main.
      setupTool.addResource(clusterName, dbSchema.getName(), dbSchema.getPartitionManager().getNumPartitions(),
          stateModelDef);

      dbSchemaList.add(dbSchema);
    }

    return dbSchemaList;
  }

  /**
   * Reads one schema entry and its PropertyStat, then builds a DBSchemaImpl from the stored bytes,
   * the entry's last-modified time and a CRC of the bytes used as etag. A missing entry leaves
   * resource null, and resource.getValue() then throws NullPointerException.
   */
  private static DBSchemaImpl readDbSchema(PropertyStore<Resource> schemaStore, String key)
      throws Exception {
    PropertyStat stat = new PropertyStat();
    Resource resource = schemaStore.getProperty(key, stat);

    // Keeps only the text before the first '.', so ".../Foo.json" becomes ".../Foo" before it is
    // parsed as a URI. A '.' earlier in the path would cut the key there too.
    key = StringUtils.split(key, '.')[0];
    PartitionUnawareResourceKey partUnawareKey = PartitionUnawareResourceKey.fromURI(key);
    String etag = BlobUtils.getCRC(resource.getValue());

    return new DBSchemaImpl(partUnawareKey, resource.getValue(), stat.getLastModifiedTime(), etag, 1);
  }

  /**
   * Do not change numPartitions and StateModelDef
   * @param clusterName
   * @param dbSchemaList
   * @param replicas
   * @param setupTool
   */
  private static void rebalanceFileBasedCluster(String clusterName, List<DBSchema> dbSchemaList,
                                                int replicas, HelixAdmin setupTool) {
    // The instance list is read once and reused for every database, so all of them are placed over
    // the same set of nodes.
    List<String> nodeNames = setupTool.getInstancesInCluster(clusterName);
    for (DBSchema dbSchema : dbSchemaList) {
      String dbName = dbSchema.getName();
      int partitions = dbSchema.getPartitionManager().getNumPartitions();

      // This must find an ideal state, which addResource created earlier; otherwise the
      // getRecord() call below throws NullPointerException.
      IdealState idealState = setupTool.getResourceIdealState(clusterName, dbName);
      // The calculator receives replicas - 1 along with the MASTER and SLAVE state names, so
      // --replicas 3 reaches it as 2. The ZooKeeper path instead passes the full count to
      // rebalanceStorageCluster.
      ZNRecord newIdealState =
          IdealStateCalculatorForStorageNode.calculateIdealState(nodeNames,
                                                                 partitions, replicas - 1,
                                                                 dbName, "MASTER", "SLAVE");
      // Copying the existing simple fields over the computed record keeps values such as the
      // partition count and state model from the original resource, as the method comment
      // requires.
      newIdealState.setSimpleFields(idealState.getRecord().getSimpleFields());
      setupTool.setResourceIdealState(clusterName, dbName, new IdealState(newIdealState));
      LOG.info("rebalanced " + dbName + ", id = " + newIdealState.getId().toString());
    }
  }

  /**
   * Opens its own ClusterSetup on the cluster ZooKeeper address, separate from the admin used to
   * add the resources, and rebalances each database in the list's sorted order.
   */
  private static void rebalanceZkBasedCluster(String clusterName, List<DBSchema> dbSchemaList, int replicas, String zkAddr) {
    ClusterSetup setup =
        new ClusterSetup(zkAddr);
    for (DBSchema dbSchema : dbSchemaList) {
      setup.rebalanceStorageCluster(clusterName, dbSchema.getName(), replicas);
      LOG.info("rebalanced " + dbSchema.getName());
    }
  }
}
