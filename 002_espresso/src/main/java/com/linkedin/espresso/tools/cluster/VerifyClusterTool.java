/*
 * Command-line health check for an Espresso cluster. It parses ZooKeeper addresses, cluster names,
 * MySQL credentials and retry settings into a ClusterInfo. It then rebuilds views of the
 * storage-node cluster, and of the relay cluster when one is named, and runs a set of checks
 * against those views and against live databus endpoints and MySQL RPL instances. Each check
 * prints its own section and returns a boolean, and verify combines them so that every check still
 * runs after an earlier one fails. The process exits with 1 on bad arguments and with -1 on a
 * partition-count mismatch or when every retry fails.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.storagenode.replication.MysqlReplicationSetupValidator;
import com.linkedin.espresso.tools.HighWaterMarkVerifier;
import com.linkedin.espresso.tools.cluster.DatabusServiceRequestHelper.BufferStatInfo;
import com.linkedin.espresso.tools.cluster.DatabusServiceRequestHelper.HostPortInfo;
import com.linkedin.espresso.tools.cluster.DatabusServiceRequestHelper.RegInfo;
import com.linkedin.espresso.tools.cluster.DatabusServiceRequestHelper.RegsSubscriptionMapInfo;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.tools.ClusterStateVerifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Holds the parsed settings and the two cluster-view parsers that Init replaces on each attempt;
 * every verify method reads these fields, so Init must run before any check.
 */
public class VerifyClusterTool
{

  private ClusterInfo _settings;
  /**
   * Storage-node view, rebuilt by each Init call and read by most checks, including the
   * partition-count check in main.
   */
  private StorageNodeClusterViewParser _storageNodeClusterViewParser;
  /**
   * Stays null when no relay cluster name was given; verifyAllRelays, verifyAllRplSlaves and
   * verifyAllSlavePartitions test for null and print SKIPPING.
   */
  private RelayClusterViewParser _relayClusterViewParser;
  private boolean _localRun = false;
  private int _numPartitionInSchemasRegistry = 0;

  /**
   * Printed in the banner with one decimal place, so 0.5f shows as v0.5.
   */
  private static float _version = 0.5f;

  public static void main(String[] args) throws Exception
  {
    System.out.printf("Verify Cluster Tool v%.1f\n\n", _version);
    int numRetries = 1;
    boolean ret = false;
    boolean localRun = false;
    ClusterInfo settings = new ClusterInfo();
    // On any parse failure, including a missing required option, usage has already been printed;
    // exit status 1 keeps this case apart from verification failure (-1).
    if(!ParseCommandLineParameters(args, settings))
      System.exit(1);

    // A run counts as local when either ZooKeeper address begins with localhost; the flag is
    // handed to the constructor.
    if(settings.getRelayZookeeperAddress().startsWith("localhost") ||
        settings.getStorageNodeZookeeperAddress().startsWith("localhost"))
      localRun = true;

    // Integer division of seconds by seconds gives the attempt count: timeout 60 with interval 60
    // gives 1, 150 with 60 gives 2, and 30 with 60 gives 0, which the clamp below raises to 1.
    // Non-numeric values throw NumberFormatException out of main.
    numRetries = Integer.parseInt(settings.getRetryTimeout()) /
        Integer.parseInt(settings.getRetryInterval());

    if(numRetries < 1)
        numRetries = 1;

    VerifyClusterTool tool = new VerifyClusterTool(settings, localRun);
    for(int i = 0 ; i < numRetries ; i++)
    {
      // Re-parsing on every attempt makes each retry see current cluster state rather than the
      // snapshot taken on the first attempt.
      tool.Init(settings);

      // check the number of partitions on the DB exists in the SchemasRegistry match those in the IdealStates
      if (i == 0)
      {
    	  // Runs only on the first attempt, after Init, because it reads the storage-node parser;
    	  // a mismatch exits at once and is not retried.
    	  ret = tool.verifySchemasRegistryNumPartitions();
    	  if (!ret)
    		  System.exit(-1);
      }

      ret = tool.verify();
      if(ret == true)
        break;
      // Runs after every failed attempt, the last one included, so a failing run lasts about
      // numRetries times the interval plus check time; the interval is in seconds, hence the
      // factor 1000.
      Thread.sleep((Integer.parseInt(settings.getRetryInterval()) * 1000));
    }
    if(ret == false)
      System.exit(-1);
  }

  @SuppressWarnings("static-access")
  private static boolean ParseCommandLineParameters(String[] args, ClusterInfo settings)
  {
    // OptionBuilder keeps static builder state: each block of calls configures one option, and
    // create() returns that option and resets the builder, so the blocks must not interleave.
    Options options = new Options();

    OptionBuilder.withArgName( "dbusClientPort" );
    OptionBuilder.withLongOpt( "dbusClientPort" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Storage Node's Databus Client port");
    OptionBuilder.isRequired(false);
    Option dbusClientPort = OptionBuilder.create();
    options.addOption(dbusClientPort);
    
    OptionBuilder.withArgName( "storageNodeZK" );
    OptionBuilder.withLongOpt( "storageNodeZK" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Zookeeper address for storage node cluster");
    // storageNodeZK and storageNodeCluster are the only required options; parse throws when either
    // is absent, which lands in the catch below.
    OptionBuilder.isRequired();
    Option storageNodeZK = OptionBuilder.create();
    options.addOption(storageNodeZK);

    OptionBuilder.withArgName( "storageNodeCluster" );
    OptionBuilder.withLongOpt( "storageNodeCluster" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of Cluster where storage node instances run");
    OptionBuilder.isRequired();
    Option storageNodeCluster = OptionBuilder.create();
    options.addOption(storageNodeCluster);

    OptionBuilder.withArgName( "relayZK" );
    OptionBuilder.withLongOpt( "relayZK" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Zookeeper address for relay cluster. Default is same as storageNodeZK");
    OptionBuilder.isRequired(false);
    Option relayZK = OptionBuilder.create();
    options.addOption(relayZK);

    // Leaving relayCluster out keeps the relay parser null, which turns the relay-dependent checks
    // into SKIPPING.
    OptionBuilder.withArgName( "relayCluster" );
    OptionBuilder.withLongOpt( "relayCluster" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of Cluster where relay instances run. If this switch is not used, relay verification will be skipped.");
    OptionBuilder.isRequired(false);
    Option relayCluster = OptionBuilder.create();
    options.addOption(relayCluster);

    OptionBuilder.withArgName( "masterMySqlUser" );
    OptionBuilder.withLongOpt( "masterMySqlUser" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Username to connect to master mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option masterMySqlUser = OptionBuilder.create();
    options.addOption(masterMySqlUser);

    OptionBuilder.withArgName( "masterMySqlPassword" );
    OptionBuilder.withLongOpt( "masterMySqlPassword" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password to connect to master mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option masterMySqlPassword = OptionBuilder.create();
    options.addOption(masterMySqlPassword);

    OptionBuilder.withArgName( "rplMySqlUser" );
    OptionBuilder.withLongOpt( "rplMySqlUser" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Username to connect to RPL mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option rplMySqlUser = OptionBuilder.create();
    options.addOption(rplMySqlUser);

    OptionBuilder.withArgName( "rplMySqlPassword" );
    OptionBuilder.withLongOpt( "rplMySqlPassword" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password to connect to RPL mysql instances with. Default = espresso");
    OptionBuilder.isRequired(false);
    Option rplMySqlPassword = OptionBuilder.create();
    options.addOption(rplMySqlPassword);

    OptionBuilder.withArgName( "retryInterval" );
    OptionBuilder.withLongOpt( "retryInterval" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Interval to sleep between retries. Default = 60");
    OptionBuilder.isRequired(false);
    Option retryInterval = OptionBuilder.create();
    options.addOption(retryInterval);

    OptionBuilder.withArgName( "retryTimeout" );
    OptionBuilder.withLongOpt( "retryTimeout" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Duration of time this program keeps retrying " +
        "for cluster to return to stable state before returning error. Default = 60");
    OptionBuilder.isRequired(false);
    Option retryTimeout = OptionBuilder.create();
    options.addOption(retryTimeout);


    OptionBuilder.withArgName( "dbName" );
    OptionBuilder.withLongOpt( "dbName" );
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("dbName. Default = ucpx");
    OptionBuilder.isRequired(false);
    Option dbName = OptionBuilder.create();
    options.addOption(dbName);


    OptionBuilder.withArgName( "indexed" );
    OptionBuilder.withLongOpt( "indexed" );
    // A flag with no argument: its presence alone sets indexed, and the value is passed to the
    // storage-node parser when the slave-partition map is built.
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Whether you are verifying a DB that has indexed tables. Default is false");
    OptionBuilder.isRequired(false);
    Option indexCluster = OptionBuilder.create();
    options.addOption(indexCluster);

    // Every setter runs inside the try, so on any exception the caller gets false and exits before
    // it reads settings.
    CommandLineParser parser = new PosixParser();
    try
    {
      CommandLine commandLine = parser.parse(options, args);
      settings.setStorageNodeZookeeperAddress(commandLine.getOptionValue("storageNodeZK"));
      settings.setStorageNodeClusterName(commandLine.getOptionValue("storageNodeCluster"));
      // relayZK falls back to the storage-node address stored one line up, so this line must stay
      // after that setter.
      settings.setRelayZookeeperAddress(commandLine.getOptionValue("relayZK", settings.getStorageNodeZookeeperAddress()));
      // A null default here is how the rest of the tool learns that the relay checks should be
      // skipped.
      settings.setRelayClusterName(commandLine.getOptionValue("relayCluster", null));
      settings.setMasterUser(commandLine.getOptionValue("masterMySqlUser", "espresso"));
      settings.setMasterPassword(commandLine.getOptionValue("masterMySqlPassword", "espresso"));
      settings.setRplUser(commandLine.getOptionValue("rplMySqlUser", "rplespresso"));
      settings.setRplPassword(commandLine.getOptionValue("rplMySqlPassword", "espresso"));
      settings.setDbusClientPort(commandLine.getOptionValue("dbusClientPort", "9001"));
      // Retry values stay strings here; main parses them as whole seconds.
      settings.setRetryInterval(commandLine.getOptionValue("retryInterval", "60"));
      settings.setRetryTimeout(commandLine.getOptionValue("retryTimeout", "60"));
      settings.setDbName(commandLine.getOptionValue("dbName", "ucpx"));
      settings.setIndexed(commandLine.hasOption("indexed"));
    }
    catch (Exception e)
    {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("VerifyClusterTool", options);
      return false;
    }
    return true;
  }

  /**
   * Only stores its arguments; no cluster view is parsed until Init is called.
   */
  public VerifyClusterTool(ClusterInfo settings, boolean localRun) throws Exception
  {
    _settings = settings;
    _localRun = localRun;
  }

  private String findSchemasRegistryRootPath()
  {
	  // Opens its own ZooKeeper client only for existence checks and closes it before returning.
	  ZkClient zkClient = new ZkClient(_settings.getStorageNodeZookeeperAddress());
	  
	  // Two candidate roots: a shared one, and one nested under the storage-node cluster name.
	  String[] possibleSchemasRegistryDirs = {
			  	"schemas_registry", 
			  	"schemas_registry/" + _settings.getStorageNodeClusterName()
	 		};
	  
	  String rootPath = null;
	  // There is no break, so when the db node exists under both roots, the later,
	  // cluster-specific root wins.
	  for (String path : possibleSchemasRegistryDirs)
	  {
	      if(zkClient.exists("/" + path + "/schemata/db/" + _settings.getDbName()))
	      {
	    	  rootPath = path;
	      }
	  }
	  
	  // After printing which roots were searched, returns null; the only caller exits on it.
	  if (rootPath == null)
		  System.out.println("ERROR: No schema for db " + _settings.getDbName() 
				  + " is found in " + possibleSchemasRegistryDirs[0] + ", " + possibleSchemasRegistryDirs[1]);
	  zkClient.close();
	  return rootPath;
  }
  
  /**
   * Reads the configured partition count for the db from the ZooKeeper-backed schema registry.
   * Exits the process with 1 when no root holds the db. Returns 0 when reading the schema throws,
   * and that 0 fails the later comparison unless the ideal state also reports 0.
   */
  private int getSchemaRegistryPartitionCount() throws InvalidConfigException
  {
	  String rootPath = findSchemasRegistryRootPath();
	  if (rootPath == null)
		  System.exit(1);
	  SchemaRegistry.Config srConfig = new SchemaRegistry.Config();
	  srConfig.setRootSchemaNamespace(rootPath);
	  srConfig.setMode("zk");
	  srConfig.setZkAddress(_settings.getStorageNodeZookeeperAddress());
	  
	  EspressoSchemaRegistry zkBasedSchemaRegistry = SchemaRegistryFactory
	            .getZKBasedSchemaRegistry(srConfig.build());
	  try
	  {
		  DBSchema dbSchema = zkBasedSchemaRegistry
		            .getDBSchema(_settings.getDbName());
		  return dbSchema.getPartitionManager().getNumPartitions();
	  }
	  catch (Exception ex) 
	  {
		  System.out.println(ex); 
	  }
	  finally
	  {
		  // Runs on both the normal return and the exception path, so the registry is shut down
		  // before the count reaches the caller.
		  zkBasedSchemaRegistry.shutdownSynchronously();
	  }
	  return 0;
  }
  
  /**
   * Builds fresh parsers from settings on each call, replacing the earlier ones. The relay parser
   * is only assigned when a relay cluster is named; with none it stays null from construction.
   */
  public void Init(ClusterInfo settings) throws Exception
  {
    _storageNodeClusterViewParser = new StorageNodeClusterViewParser(settings);
    _storageNodeClusterViewParser.parse();

    if(settings.getRelayClusterName() != null)
    {
      _relayClusterViewParser = new RelayClusterViewParser(settings);
      _relayClusterViewParser.parse();
    }
  }

  /**
   * Each step is written as check() && ret, so the check is evaluated first and always runs even
   * after an earlier failure; ret && check() would skip the later checks. Order: relays, RPL
   * slaves, SN error states, version-specific checks, then the high-water mark.
   */
  private boolean verify() throws Exception
  {
    boolean ret = false;

    // verify available relays to support commit-sequence
    ret = verifyAllRelays();
    
    // verify SLAVE states for partitions can reach relays and there are no slave errors
    ret = verifyAllRplSlaves() && ret;

    // verify that there are no ERROR state in the SN
    ret = verifySNErrorStates() && ret;

    // The cluster version picks the extra checks: 1.0 compares slave partitions with databus
    // subscriptions, while 0.8 compares ideal state with external view and checks MySQL
    // replication; any other version gets neither.
    if (_storageNodeClusterViewParser.getClusterVersion().equalsIgnoreCase("1.0"))
    {
    	// verify steady state in the SN
      ret = verifyAllSlavePartitions() && ret;
    }

    if (_storageNodeClusterViewParser.getClusterVersion().equalsIgnoreCase("0.8"))
    {
      ret = verifyIdealStateMatchingExternalView() && ret;
      ret = verifyMysqlReplication() && ret;
    }
    
    ret = verifyStorageNodeHighWaterMark() && ret;

    if (!ret)
    {
      System.out.println("\n\n---------------------------------------");
      System.out.println("**********ERRORS IN THE CLUSTER********");
      System.out.println("---------------------------------------");
    }
    else
    {
      System.out.println("\n\n---------------------------------------");
      System.out.println("         Everything is fine!           ");
      System.out.println("---------------------------------------");
    }
    return ret;
  }
  
  /**
   * Delegates to HighWaterMarkVerifier for the storage-node ZooKeeper and cluster, and prints OK
   * or FAIL from its result.
   */
  private boolean verifyStorageNodeHighWaterMark() throws Exception 
  {
	  System.out.println("---------------------------------------");
	  System.out.println("         Verifying SN HWM              ");
	  System.out.println("---------------------------------------");
	  HighWaterMarkVerifier verifier = new HighWaterMarkVerifier(
			  _settings.getStorageNodeZookeeperAddress(),
			  _settings.getStorageNodeClusterName());
	  boolean ret = verifier.verify();
	  String result = ret ? "OK" : "FAIL";
	  System.out.println("SN HWM verify ... [" + result + "]");
	  return ret;
  }

  private boolean verifyIdealStateMatchingExternalView() throws Exception
  {
    System.out.println("---------------------------------------------");
    System.out.println(" Verifying IdealState Matching ExternalView  ");
    System.out.println("---------------------------------------------");
    // Arguments are passed in command-line form because ClusterStateVerifier.verifyState takes
    // them as a string array of switches and values.
    String[] args = {
        "-zkSvr", _settings.getStorageNodeZookeeperAddress(),
        "-cluster", _settings.getStorageNodeClusterName(),
    };
    boolean ret = ClusterStateVerifier.verifyState(args);
    String result = ret ? "OK" : "FAIL";
    System.out.println("verify IdealState Matching ExternalView ... [" + result + "]");
    return ret;
  }

  private boolean verifyMysqlReplication() throws Exception
  {
    System.out.println("---------------------------------------------");
    System.out.println(" Verifying Mysql Replication                 ");
    System.out.println("---------------------------------------------");
    // Delegates to MysqlReplicationSetupValidator for the storage-node cluster; only reached for
    // cluster version 0.8.
    MysqlReplicationSetupValidator setupValidator = new MysqlReplicationSetupValidator(
        _settings.getStorageNodeZookeeperAddress(),
        _settings.getStorageNodeClusterName());
    boolean ret = setupValidator.verifyMysql();
    String result = ret ? "OK" : "FAIL";
    System.out.println("verify Mysql Replication ... [" + result + "]");
    return ret;
  }

  /**
   * Compares the schema-registry partition count with the ideal-state count from the storage-node
   * parser, so Init must run first. Example: 8 in the registry and 8 in the ideal state prints OK;
   * 8 and 16 prints FAIL, and main then exits.
   */
  private boolean verifySchemasRegistryNumPartitions() throws Exception
  {
    System.out.println("--------------------------------------------------------------------------");
    System.out.println("   Verifying Num Partitions in IdealState matches that in SchemasRegistry");
    System.out.println("-------------------------------------------------------------------------");
    int numPartitionsInSchemasRegistry = getSchemaRegistryPartitionCount();
    int numPartitionsInIdealState = _storageNodeClusterViewParser.getNumPartitionsInIS();
    boolean ret = (numPartitionsInSchemasRegistry == numPartitionsInIdealState) ? true: false;
    String result = ret ? "OK" : "FAIL";
    System.out.println("Num Parition verify ... [" + result + "]. numPartitionsInSchemasRegistry = " + numPartitionsInSchemasRegistry + ", numPartitionsInIdealState = " + numPartitionsInIdealState);

    return ret;
  }

  

  /**
   * Passes only when the external view shows no partition in ERROR state on any storage node;
   * otherwise it lists each node with its failing partitions and returns false.
   */
  private boolean verifySNErrorStates() throws Exception
  {
    System.out.println("\n---------------------------------------");
    System.out.println("         Verifying SN Error States     ");
    System.out.println("---------------------------------------");
    Map<String, List<PartitionRoleEntry>> errorPartitions = 
        _storageNodeClusterViewParser.getEVSnToErrorPartitionMap();
    boolean success = true;
    if(errorPartitions.isEmpty())
    {
      System.out.println("\nPARTITIONS IN ERROR STATES ...[NONE]\n");
    }
    else
    {
      System.out.println("\nPARTITIONS IN ERROR STATES");
      System.out.println("==========================================");
      for(Map.Entry<String, List<PartitionRoleEntry>> e : errorPartitions.entrySet())
      {
        System.out.println("\t Storage Node :" + e.getKey()); 
        for(PartitionRoleEntry p : e.getValue())
          System.out.println("\t\t Partition :" + p); 
      }
      System.out.println("==========================================");
      success = false;
    }
    return success;
  }

  /**
   * For each storage node in the external view, asks its databus client which registrations exist
   * for the db. Each registration must hold exactly one partition, and no partition may appear in
   * two registrations. Its puller must be running, its candidate relays must equal the ONLINE
   * relays for the partition's MASTER role, and its current relay must be ONLINE. Together the
   * registrations' SLAVE partitions must equal the node's expected slave set. Failures are
   * collected rather than thrown, so one bad node does not hide others.
   */
  private boolean verifyAllSlavePartitions() throws Exception
  {
    Map<String, List<PartitionRoleEntry>> slaveSNMap = 
        _storageNodeClusterViewParser.getEvSNToSlavePartitionMap(_settings.getIndexed());
    System.out.println("\n-----------------------------------------");
    System.out.println("         Verifying Slave Partitions      ");
    System.out.println("-----------------------------------------");
    if(_relayClusterViewParser == null)
    {
      System.out.println("\tSKIPPING");
      return true;
    }

    boolean success = true;
    // Sorted keys give a stable node order, and that order also fixes the local port offset
    // assigned to each node below.
    TreeSet<String> keys = new TreeSet<String>(slaveSNMap.keySet()); 
    Integer count = 0;
    for(String sn : keys)
    {
      boolean snSuccess = true;
      System.out.print("SN (" + sn + ")");
      // The part of the instance name before the first underscore is the host that gets contacted.
      String snHost = sn.split("_")[0];
      String clientPort;
      // For local runs each node gets its own client port, the base port plus the node's position
      // in sorted order: with base 9001 the first node gets 9001 and the third 9003. count
      // advances for every node, local or not.
      if(snHost.toLowerCase().indexOf("localhost") != -1)
      {
        Integer cp = new Integer(Integer.valueOf(_settings.getDbusClientPort()).intValue() + count.intValue());
        clientPort = cp.toString();
      }
      else
      {
        clientPort = _settings.getDbusClientPort();
      }
      count++;

      // The expected set comes from the external-view slave map; the TreeSet drops duplicates, so
      // the later comparison is by set content only.
      Set<PartitionRoleEntry> expectedPartitionsSet = 
          new TreeSet<PartitionRoleEntry>(slaveSNMap.get(sn));
      Set<PartitionRoleEntry> gotPartitionsSet = 
          new TreeSet<PartitionRoleEntry>();

      RegsSubscriptionMapInfo regsInfo = 
          DatabusServiceRequestHelper.getRegSubscriptionsInfo(snHost, clientPort, _settings.getDbName());

      // Verify that each registration is listening to a single partition and that
      // no partition is part of more than one registration.
      Map<String, List<PartitionRoleEntry>> regMap = regsInfo.getRegToPartitionRolesMap();
      // partitionSet spans all registrations of this node; Set.add returns false on a repeat,
      // which is how a partition shared across registrations is detected.
      Set<PartitionRoleEntry> partitionSet  = new HashSet<PartitionRoleEntry>();
      Set<String> regIdSet = new HashSet<String>();
      for(Map.Entry<String, List<PartitionRoleEntry>> e : regMap.entrySet())
      {
        String regId = e.getKey();
        regIdSet.add(regId);
        // A registration with zero or several partitions fails here, but its partitions are still
        // checked below.
        if (e.getValue().size() != 1)
        {
          success = false;
          snSuccess = false;
          System.out.println("\n\t\t ERROR : Registration (" + regId + ")" +
          		          " is listening to multiple partitions in the same storage node. " +
          		          "Partitions : (" + e.getValue() + ")");
        }

        // Fetched once per registration; the relay checks below use it only for the registration's
        // first partition.
        RegInfo regInfo = DatabusServiceRequestHelper.getRegInfo(snHost, clientPort, regId);
        boolean first = true;
        for(PartitionRoleEntry e1 : e.getValue())
        {
          boolean newEntry = partitionSet.add(e1);
          boolean partSuccess = true;
          if (newEntry == false)
          {
            success = false;
            snSuccess = false;
            partSuccess = false;
            System.out.println("\n\t\t\t ERROR : Partition is part of multiple registrations " +
                        "in the same storage node !!" + e1.toString());
          }

          if (first)
          {
            first = false;
            // Do the following validation for the first partition for this registration.
            String status = regInfo.getRelayPullerStatus();
            // A null status fails, as does any status other than RUNNING or INITIALIZING, compared
            // ignoring case.
            if (null == status || (!status.equalsIgnoreCase("RUNNING") && !status.equalsIgnoreCase("INITIALIZING")))
            {
              success = false;
              snSuccess = false;
              partSuccess = false;
              System.out.println("\n\t\t\t ERROR : Partition ( (" + e1 + ") reg : (" 
                                 + regId + ") ) is not in running state !! Status :" + status);
            }

            List<HostPortInfo> candidateRelays = regInfo.getCandidateRelays();
            if(candidateRelays.isEmpty())
            {
              success = false;
              snSuccess = false;
              partSuccess = false;
              System.out.println("\n\t\t\t ERROR : Partition ( (" + e1 + ") reg : (" + regId + ") ) has no candidate relay set !!");
            }
            // Candidates become host_port strings so they match the relay view's keys, and a
            // sorted set makes the comparison and the printed output order-free. Example:
            // candidates hA:11 and hB:12 give {hA_11, hB_12}.
            Set<String> gotRelaysSet = new TreeSet<String>();
            for(HostPortInfo hp : candidateRelays)
              gotRelaysSet.add(hp.getHost() + "_" + hp.getPort());

            // Relays for the MASTER role of this partition, keyed by host_port with their status;
            // this may be null when no relay serves the partition.
            Map<String, String> relayStatusMap = 
                _relayClusterViewParser.getRelaysForPartitionRole("MASTER",e1.getPartition());

            // there may be no relays for this partition at all
            Set<String> expRelaysSet = new TreeSet<String>();
            // Only ONLINE relays are expected. Example: {hA_11=ONLINE, hB_12=OFFLINE} expects
            // {hA_11}, so a registration listing both as candidates fails the comparison.
            if (null != relayStatusMap)
            {
            for(Map.Entry<String, String> entry : relayStatusMap.entrySet())
            {
              if(entry.getValue().equalsIgnoreCase("ONLINE"))
                expRelaysSet.add(entry.getKey());
            }
            }
            if(!expRelaysSet.equals(gotRelaysSet))
            {
              success = false;
              snSuccess = false;
              partSuccess = false;
              System.out.println("\n\t\t\t ERROR : Partition ( (" + e1 + ") reg : (" + regId + ") ) has unexpected candidate relay set !! " +
                                 "Expected :(" + expRelaysSet + ") Got :(" + gotRelaysSet + ")");
            }
            HostPortInfo currHp = regInfo.getCurrentRelay();
            if(null == currHp)
            {
              success = false;
              snSuccess = false;
              partSuccess = false;
              System.out.println("\n\t\t\t ERROR : Partition ( (" + e1 + ") reg : (" + regId + ") ) has no current relay.");
            }
            else
            {
              // With no relay map, stat stays null and the current relay counts as not online.
              String stat = null;
              if (null != relayStatusMap)
                stat = relayStatusMap.get(currHp.getHost() + "_" + currHp.getPort());
              if((null == stat) || !stat.equalsIgnoreCase("ONLINE"))
              {
                success = false;
                snSuccess = false;
                partSuccess = false;
                System.out.println("\n\t\t\t ERROR : Status of the current relay (" + currHp + ")" +
                                   "  for Partition ( (" + e1 + ") reg : (" + regId + ") ) is not online !! Status :" + stat);
              }
            }
          }
        }
        // Only SLAVE-role entries count toward coverage; entries with other roles are checked
        // above but are not compared with the expected slave set.
        List<PartitionRoleEntry> slavePartitions = new ArrayList<PartitionRoleEntry>();
        for(PartitionRoleEntry p1 : e.getValue())
          if (p1.getRole().equalsIgnoreCase("SLAVE"))
            slavePartitions.add(p1);

        gotPartitionsSet.addAll(slavePartitions);
      }

      // Verify all registrations cover the complete set of slave partitions
      if(!gotPartitionsSet.equals(expectedPartitionsSet))
      {
        success = false;
        snSuccess = false;
        System.out.println("\n\t\t ERROR : Expected partitions (from CM View) and active partitions ( databus subscription) does not match !!. " +
                         "Expected : (" + expectedPartitionsSet + "). Got : (" + gotPartitionsSet + ")");
      }
  
      // OK is printed only when this node had no failures; otherwise the error lines above stand
      // in for it.
      if(snSuccess)
        System.out.println(".......[OK]");
    }
    return success;
  }

  /**
   * Runs verifyRplDbus for every relay host and keeps going after a failure so each host reports;
   * returns false if any host failed.
   */
  private boolean verifyAllRplSlaves() throws Exception
  {
    System.out.println("---------------------------------------");
    System.out.println("         Verifying RPL-DBUS            ");
    System.out.println("---------------------------------------");
    if(_relayClusterViewParser == null)
    {
      System.out.println("\tSKIPPING");
      return true;
    }
    boolean retRPLInstance = true;
    boolean retValue = true;

    Set<String> relayHosts = _relayClusterViewParser.getRelayHosts();
    for(String host: relayHosts)
    {
      retRPLInstance = verifyRplDbus(host);
      if (!retRPLInstance)
        retValue = false;
    }
    return retValue;
  }

  /**
   * For each relay host, runs the ideal-state, external-view and buffer checks in that order, all
   * three even when one fails, and returns false if any of them failed.
   */
  private boolean verifyAllRelays() throws Exception
  {
    System.out.println("---------------------------------------");
    System.out.println("         Verifying RELAYS              ");
    System.out.println("---------------------------------------");
    if(_relayClusterViewParser == null)
    {
      System.out.println("\tSKIPPING");
      return true;
    }

    boolean retRelayInstance = true;
    boolean retAllRelayStatus = true;

    Set<String> relay_list = _relayClusterViewParser.getRelayHosts();

    for(String relay: relay_list)
    {
      retRelayInstance = verifyRelayIdealState(relay);
      if (!retRelayInstance)
      {
        retAllRelayStatus = false;
      }
      retRelayInstance = verifyRelayExternalView(relay);
      if (!retRelayInstance)
      {
        retAllRelayStatus = false;
      }
      retRelayInstance = verifyRelayBufferState(relay);
      if (!retRelayInstance)
      {
        retAllRelayStatus = false;
      }
    }
    return retAllRelayStatus;
  }

  /**
   * Compares the partitions the relay ideal state assigns to this relay with the partitions the
   * storage-node ideal state assigns to the nodes this relay serves.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean verifyRelayIdealState(String relay) throws Exception
  {
    // Verify Relay Ideal State vs SN assignments
    boolean relayOK = true;
    // rtemp1 and rtemp2 hold copies used only for the printed differences; they must be filled
    // before retainAll below shrinks the original lists.
    List<PartitionRoleEntry> rtemp1 = new ArrayList<PartitionRoleEntry>();
    List<PartitionRoleEntry> rtemp2 = new ArrayList<PartitionRoleEntry>();
    List<PartitionRoleEntry> relayPartitions = new ArrayList<PartitionRoleEntry>();
    // Ideal-state entries are strings here and are parsed into PartitionRoleEntry so they can be
    // compared with the storage-node entries.
    List<String> rList = (List) _relayClusterViewParser.getIdealStateRelayToPartitionMap().get(relay);
    for (String r: rList)
    {
      relayPartitions.add(new PartitionRoleEntry(r));
    }
    Set<String> storageNodes = (Set) _relayClusterViewParser.getIdealStateRelayToSNMap().get(relay);

    Map<String, List<PartitionRoleEntry>> storageNodePartitionsMap = _storageNodeClusterViewParser.getIdsSNToPartitionMap();

    // Expected entries are gathered into a new local list, so the retainAll calls below shrink
    // only local lists and leave the parser's map intact.
    List<PartitionRoleEntry> relayExpectedPartitions = new ArrayList<PartitionRoleEntry>();
    for (String node:storageNodes)
    {
      List<PartitionRoleEntry> partitions = storageNodePartitionsMap.get(node);
      for (PartitionRoleEntry p: partitions)
      {
        PartitionRoleEntry p1 = new PartitionRoleEntry(p);
        relayExpectedPartitions.add(p1);
      }
    }

    rtemp1.addAll(relayPartitions);
    rtemp2.addAll(relayExpectedPartitions);
    // removeAll drops every equal element, so rtemp1 ends as actual minus expected and rtemp2 as
    // expected minus actual. Example: actual [p1, p2] and expected [p2, p3] give [p1] and [p3].
    rtemp1.removeAll(relayExpectedPartitions);
    rtemp2.removeAll(relayPartitions);
    // retainAll returns true when it removed something, so the check fails when either side holds
    // an entry the other lacks; the counts of repeated entries are not compared. When the first
    // call returns true the second is skipped, which changes only the local lists, not the
    // verdict.
    if (relayPartitions.retainAll(relayExpectedPartitions) || relayExpectedPartitions.retainAll(relayPartitions))
    {
      System.out.println("*****ERRROR****** " + relay + ":" + "Ideal State not correct");
      System.out.println("actual-exp=" + rtemp1.toString());
      System.out.println("exp-acutal=" + rtemp2.toString());
      relayOK = false;
    }

    return relayOK;
  }

  /**
   * Asks the relay for the max SCN of each partition the relay ideal state assigns to it; any null
   * answer marks the relay as failed, and every partition is still queried.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean verifyRelayBufferState(String relay) throws Exception
  {
    // Verify Relay Max-SCN    
    boolean relayOK = true;
    List<String> rList = (List) _relayClusterViewParser.getIdealStateRelayToPartitionMap().get(relay);
    BufferStatInfo binfo = null;
    for (String partition: rList)
    {
      // The relay name is split at underscores into host and port; the partition argument is the
      // first underscore-separated token of the entry with its first character dropped.
      binfo = DatabusServiceRequestHelper.getRelayMaxSCN(
          relay.split("_")[0], relay.split("_")[1], _settings.getDbName(), partition.split("_")[0].substring(1));
      if (null == binfo)
      {
        relayOK = false;
      }
    }
    return relayOK;
  }

  /**
   * Checks every resource key the relay external view places on this relay, and only an ERROR
   * status fails. A relay missing from the view gets a warning and still passes.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean verifyRelayExternalView(String relay) throws Exception
  {
    boolean relayOK = false;

    // Verify Relay Host Info.    
    List<RelayClusterResourceKey> rKeys = (List) _relayClusterViewParser.getEvRelayToRKMap().get(relay);
    relayOK = true;
    if(rKeys == null)
    {
      System.out.print("**WARN** Relay " + relay + " appears to be down");
      System.out.printf("...[OK]\n");
      return relayOK;
    }

    System.out.printf("Relay=%s", relay.toString());
    for (RelayClusterResourceKey rk :  rKeys)
    {
      // Looks up the inverse map from resource key to relay statuses; a missing status for this
      // relay means the forward and inverse maps disagree, and that counts as a failure.
      Map<String, String> relayStatusMap = (Map) _relayClusterViewParser.getEvRKToRelayMap().get(rk);
      String status = relayStatusMap.get(relay);
      if(null == status)
      {
        System.out.println("\n****Internal ERROR**** Forward and Inverse Map is not consistent for relay :" 
                            + relay + " and rKey :" + rk);
        relayOK = false;
      }
      else
      {
        if (status.equalsIgnoreCase("ERROR"))
        {
          System.out.printf("\n****ERROR****partition:%s_%s_%s(SN=%s)", rk.getDb(), rk.getPartition(), rk.getRole(), rk.getStorageNode());
          relayOK = false;
        }
      }
    }
    
    if(relayOK)
      System.out.printf("...[OK]\n");

    return relayOK;
  }

  /**
   * Connects over JDBC to the MySQL instance on the relay's host at its RPL port and walks the
   * rows of SHOW SLAVE STATUS. Each running slave thread must belong to a storage node that the
   * relay ideal state links to this relay. Each matched node is crossed off, so nodes left over
   * have no running thread. A stopped thread fails only when its node is expected.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean verifyRplDbus(String host) throws Exception
  {
    String port = _relayClusterViewParser.getRplPorts(host);
    Set<String> snConnectedToThisRelay = 
      (Set) _relayClusterViewParser.getIdealStateRelayToSNMap().get(host);
    // A working copy: removals mark nodes as matched without changing the set held by the relay
    // parser.
    Set<String> snConnectedToThisRelay_local = new HashSet<String>(snConnectedToThisRelay);

    Connection connection = null;
    Statement statement = null;
    System.out.printf("\nRPL-DBUS@%s\n", host);
    System.out.printf("---------------------------------------\n");

    try 
    {
      connection = DriverManager.getConnection("jdbc:mysql://" + host.split("_")[0] + ":" + port, 
          _settings.getRplUser(), _settings.getRplPassword());
      statement = connection.createStatement();

      ResultSet rsThreadList = statement.executeQuery("Show Slave Status");
      int i = 0;
      boolean rplOK = true;
      while(rsThreadList.next())
      {
        // Underscores in the slave name become dots before the storage-node parser maps the name
        // to an instance name.
        String threadName = rsThreadList.getString("Li_rpl_slave_name").replace('_','.');
        System.out.printf("Thread %d (%s)", i, threadName);
        String snInstanceName = 
            _storageNodeClusterViewParser.getSNInstanceFromMySqlCoords(threadName);

        String Slave_IO_Running = rsThreadList.getString("Slave_IO_Running");
        String Slave_SQL_Running = rsThreadList.getString("Slave_SQL_Running");
        int Last_IO_Errno = rsThreadList.getInt("Last_IO_Errno");
        String Last_IO_Error = rsThreadList.getString("Last_IO_Error");
        int Last_SQL_Errno = rsThreadList.getInt("Last_SQL_Errno");
        String Last_SQL_Error = rsThreadList.getString("Last_SQL_Error");
        // Both the IO and the SQL thread must report Yes, compared ignoring case, for the slave to
        // count as running.
        if(Slave_IO_Running.equalsIgnoreCase("Yes") && Slave_SQL_Running.equalsIgnoreCase("Yes"))
        {
          if (!snConnectedToThisRelay_local.contains(snInstanceName))
          {
            System.out.printf("\n*******ERROR SLAVE THREAD NOT IN RELAY IDEAL STATE**********\n");
            System.out.printf("%s:%s",snConnectedToThisRelay_local, snInstanceName);
            rplOK = false;
          }
          else
          {
            // Because a node is removed once matched, a second running thread for the same node is
            // reported as not in the ideal state.
            snConnectedToThisRelay_local.remove(snInstanceName);
          }
        }
        else
        {
          if (snConnectedToThisRelay_local.contains(snInstanceName))
          {
            System.out.printf("\n*******ERROR SLAVE THREAD NOT RUNNING**********\n");
            System.out.printf("\tLast_SQL_Errno: %s (%s)\n", Last_SQL_Errno, Last_SQL_Error);
            System.out.printf("\tLast_IO_Errno: %s (%s)\n", Last_IO_Errno, Last_IO_Error);
            rplOK = false;
          }
          else
          {
            System.out.printf("(Not Running)");
          }
        }
        // rplOK is shared across rows, so after the first failure the later rows no longer print
        // OK.
        if (rplOK)
          System.out.printf("...[OK]\n");
        i++;
      }

      // Anything still in the copy is an expected node with no running slave thread.
      Iterator<String> iter = snConnectedToThisRelay_local.iterator();
      while(iter.hasNext())
      {
        System.out.printf("\n****ERROR STORAGE NODE %s has no Slave Thread*********\n", iter.next());
        rplOK = false;
      }

      return rplOK;
    } 
    finally 
    {
      // Closes the statement and then the connection, on both the normal return and any SQL
      // exception; the exception still propagates to the caller.
      if (statement != null && !statement.isClosed()) 
      {
        statement.close();
      }
      if (connection != null && !connection.isClosed()) 
      {
        connection.close();
      }
    }
  }
}
