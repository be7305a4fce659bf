// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.tools;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.HelixException;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixAdmin;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;

/**
 * Sets up a cluster in ZooKeeper, e.g. for one machine:
 * <pre>
 * ClusterSetup -zkSvr localhost:2181 -addCluster ESPRESSO_STORAGE
 * ClusterSetup -zkSvr localhost:2181 -addNode ESPRESSO_STORAGE localhost:12918
 * ClusterSetup -zkSvr localhost:2181 -addResource ESPRESSO_STORAGE MyDB 8 MasterSlave
 * ClusterSetup -zkSvr localhost:2181 -rebalance ESPRESSO_STORAGE MyDB 1
 * </pre>
 */
public class ClusterSetup
{
  private static final Logger LOG = Logger.getLogger(ClusterSetup.class);

  public static final String zkServerAddress = "zkSvr";
  public static final String addCluster = "addCluster";
  public static final String addNode = "addNode";
  public static final String addResource = "addResource";
  public static final String rebalance = "rebalance";
  public static final String help = "help";

  private final ZkClient _zkClient;
  private final HelixAdmin _admin;

  public ClusterSetup(String zkServerAddress)
  {
    _zkClient = new ZkClient(zkServerAddress);
    _admin = new ZKHelixAdmin(_zkClient);
  }

  public HelixAdmin getClusterManagementTool()
  {
    return _admin;
  }

  public void addCluster(String clusterName, boolean overwrite)
  {
    _admin.addCluster(clusterName, overwrite);
  }

  /** node "host:port" becomes instance "host_port" */
  public void addNodeToCluster(String clusterName, String node)
  {
    int idx = node.lastIndexOf(':');
    if (idx < 0)
    {
      throw new HelixException("node must be host:port, not " + node);
    }
    String host = node.substring(0, idx);
    String port = node.substring(idx + 1);
    InstanceConfig config = new InstanceConfig(host + "_" + port);
    config.setHostName(host);
    config.setPort(port);
    config.setInstanceEnabled(true);
    _admin.addInstance(clusterName, config);
  }

  public void addResourceToCluster(String clusterName, String resourceName, int numPartitions, String stateModelRef)
  {
    _admin.addResource(clusterName, resourceName, numPartitions, stateModelRef);
  }

  /**
   * Places the resource's partitions on the cluster's instances, replicas copies each (one master, or
   * leader, and replicas-1 slaves/standbys), keeping the ideal state's simple fields.
   */
  public void rebalanceStorageCluster(String clusterName, String resourceName, int replicas)
  {
    IdealState idealState = _admin.getResourceIdealState(clusterName, resourceName);
    if (idealState == null)
    {
      throw new HelixException("resource " + resourceName + " does not exist in cluster " + clusterName);
    }
    List<String> instances = _admin.getInstancesInCluster(clusterName);
    boolean leaderStandby = "LeaderStandby".equals(idealState.getStateModelDefRef());
    ZNRecord record =
        IdealStateCalculatorForStorageNode.calculateIdealState(instances, idealState.getNumPartitions(), replicas - 1,
                                                               resourceName, leaderStandby ? "LEADER" : "MASTER",
                                                               leaderStandby ? "STANDBY" : "SLAVE");
    record.getSimpleFields().putAll(idealState.getRecord().getSimpleFields());
    IdealState newIdealState = new IdealState(record);
    newIdealState.setReplicas(String.valueOf(replicas));
    _admin.setResourceIdealState(clusterName, resourceName, newIdealState);
  }

  public void close()
  {
    _zkClient.close();
  }

  @SuppressWarnings("static-access")
  private static Options constructCommandLineOptions()
  {
    // This stub registers only help, zkSvr, addCluster, addNode, addResource and rebalance, while
    // Helix's ClusterSetup also offers many other commands, such as listing clusters or resources
    // and dropping nodes.
    Options options = new Options();
    options.addOption(OptionBuilder.withLongOpt(help).withDescription("Prints command-line options info").create());
    options.addOption(OptionBuilder.withLongOpt(zkServerAddress).withDescription("ZooKeeper address host:port")
        .hasArg().withArgName("zkAddress").create());
    options.addOption(OptionBuilder.withLongOpt(addCluster).withDescription("Add a new cluster").hasArg()
        .withArgName("clusterName").create());
    options.addOption(OptionBuilder.withLongOpt(addNode).withDescription("Add a node host:port to a cluster")
        .hasArgs(2).withArgName("clusterName host:port").create());
    options.addOption(OptionBuilder.withLongOpt(addResource)
        .withDescription("Add a resource with partitions and a state model (e.g. MasterSlave)").hasArgs(4)
        .withArgName("clusterName resourceName partitions stateModelRef").create());
    options.addOption(OptionBuilder.withLongOpt(rebalance)
        .withDescription("Place a resource's partitions on the cluster's nodes").hasArgs(3)
        .withArgName("clusterName resourceName replicas").create());
    return options;
  }

  /** @return 0 on success */
  public static int processCommandLineArgs(String[] cliArgs) throws Exception
  {
    Options options = constructCommandLineOptions();
    CommandLine cmd;
    try
    {
      cmd = new GnuParser().parse(options, cliArgs);
    }
    catch (ParseException e)
    {
      System.err.println("CommandLineClient: failed to parse command-line options: " + e);
      new HelpFormatter().printHelp("java " + ClusterSetup.class.getName(), options);
      return 1;
    }
    if (cmd.hasOption(help) || !cmd.hasOption(zkServerAddress))
    {
      new HelpFormatter().printHelp("java " + ClusterSetup.class.getName(), options);
      return cmd.hasOption(help) ? 0 : 1;
    }
    ClusterSetup setup = new ClusterSetup(cmd.getOptionValue(zkServerAddress));
    try
    {
      if (cmd.hasOption(addCluster))
      {
        setup.addCluster(cmd.getOptionValue(addCluster), false);
      }
      if (cmd.hasOption(addNode))
      {
        String[] args = cmd.getOptionValues(addNode);
        setup.addNodeToCluster(args[0], args[1]);
      }
      if (cmd.hasOption(addResource))
      {
        String[] args = cmd.getOptionValues(addResource);
        setup.addResourceToCluster(args[0], args[1], Integer.parseInt(args[2]), args[3]);
      }
      if (cmd.hasOption(rebalance))
      {
        String[] args = cmd.getOptionValues(rebalance);
        setup.rebalanceStorageCluster(args[0], args[1], Integer.parseInt(args[2]));
      }
      return 0;
    }
    finally
    {
      setup.close();
    }
  }

  public static void main(String[] args) throws Exception
  {
    int ret = processCommandLineArgs(args);
    LOG.info("ClusterSetup finished with " + ret);
    System.exit(ret);
  }
}
