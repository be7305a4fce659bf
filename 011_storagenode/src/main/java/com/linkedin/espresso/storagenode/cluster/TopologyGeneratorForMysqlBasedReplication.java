/*
 * Builds a customized MasterSlave IdealState for one database, mapping each partition to a master
 * and slaves, and writes it to ZooKeeper. From the command line, main calls setupIdealState, which
 * reads existing ideal states and instance configs through Helix and collects nodes already acting
 * as MASTER. It passes them to the positional doAssignment, so a block holding such a node makes
 * it master. A rack-aware doAssignment instead spreads each replica set across racks, using
 * RackGroup and Node drawn round-robin by getNextReplicas. Each participant config can also be
 * given a MySQL port derived from its instance name.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.IdealState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * TopologyGenerator for MySQL based replication.
 * The key point is to figure out the partition assignment in the cluster and modify the partition state like {partition_1 : {node: (MASTER, SLAVE1, SLAVE2)}}
 *
 */
public class TopologyGeneratorForMysqlBasedReplication
{
  /**
   * Rack-aware variant: nodes and rackIds are paired by index, and the node count must be a
   * multiple of replication. Each loop pass takes replication nodes and gives them one contiguous
   * block of partitions. Example: 6 nodes, replication 3 and 10 partitions give 2 groups with
   * ceil(10/2)=5 each, so partitions 0-4 and then 5-9.
   */
  public static IdealState doAssignment(List<String> nodes, List<String> rackIds, int replication, int numPartitions, String database, List<String> currentMasters)
  {
    if ((nodes.size() % replication) != 0)
    {
      throw new RuntimeException("The number of nodes in the cluster must be multiple of replication factor");
    }

    if (nodes.size() != rackIds.size())
    {
      throw new RuntimeException("The number of rack ids given must be the same as the number of nodes in the cluster");
    }

    IdealState idealState = new IdealState(database);
    idealState.setStateModelDefRef("MasterSlave");
    idealState.setIdealStateMode(IdealState.IdealStateModeProperty.CUSTOMIZED.toString());
    idealState.setNumPartitions(numPartitions);
    idealState.setReplicas(Integer.toString(replication));

    int groups = nodes.size() / replication;
    List<RackGroup> rackGroups = getRackGroups(nodes, rackIds, currentMasters);
    int startPartitionId = 0;
    int numPartitionsPerNode = (int)Math.ceil((double)numPartitions / groups);

    // The fixed seed makes the random master choice repeat identically across runs for the same
    // input.
    Random random = new Random(0);
    int currentMastersCount = currentMasters.size();

    while (rackGroups.size() > 0)
    {
      // While listed current masters remain, getNextReplicas picks a master-flagged node first, so
      // it sits at index 0 and becomes master. After that, the master position is drawn at random
      // from 0 to replication-1.
      boolean predefinedMaster = currentMastersCount > 0;

      // Select master randomly
      int selectedMasterIndex = (predefinedMaster) ? 0 : random.nextInt(replication);

      List<Node> replicas = getNextReplicas(rackGroups, replication, predefinedMaster);

      // Decrement current masters
      if (predefinedMaster)
      {
        currentMastersCount--;
      }

      // Select master randomly
      Node master = replicas.remove(selectedMasterIndex);

      // Assign a group of n partitions
      int endPartitionId = Math.min(startPartitionId + numPartitionsPerNode, numPartitions);
      // The min clamps the last block, and a trailing block can be empty. Example: 5 partitions
      // over 4 groups give blocks 0-1, 2-3, 4, and then none.
      for (int i = startPartitionId; i < endPartitionId; i++)
      {
        idealState.setPartitionState(database + "_" + i, master.getName(), "MASTER");
        for (Node slave : replicas)
        {
          idealState.setPartitionState(database + "_" + i, slave.getName(), "SLAVE");
        }
      }

      System.out.printf("Assigned partitions %d-%d to master %s and slaves %s\n",
          startPartitionId, endPartitionId - 1, master.getName(), replicas.toString());

      startPartitionId = endPartitionId;
    }

    return idealState;
  }

  /**
   * Walks the rack groups round-robin from the first, taking at most one node per rack per pass,
   * until replication nodes are collected. This puts replicas on different racks while enough
   * racks remain. Example: racks A{a1,a2}, B{b1,b2} and C{c1,c2} with replication 3 yield a1,b1,c1
   * and then a2,b2,c2. With considerMasters set, only a master-flagged node is accepted until one
   * is found, and later picks take only non-master nodes.
   */
  private static List<Node> getNextReplicas(List<RackGroup> rackGroups, int replication, boolean considerMasters)
  {
    List<Node> replicas = new ArrayList<Node>();

    int currPosition = 0;
    while (replicas.size() < replication)
    {
      Node node = rackGroups.get(currPosition).deleteNode(considerMasters);
      if (node != null && considerMasters)
      {
        considerMasters = false;
      }

      if (node != null)
      {
        replicas.add(node);
        // An emptied rack is dropped and the position is stepped back, so the increment below
        // lands on the rack that shifted into this slot.
        if (rackGroups.get(currPosition).size() == 0)
        {
          rackGroups.remove(currPosition);
          currPosition--;
        }
      }
      currPosition++;
      currPosition = (currPosition >= rackGroups.size()) ? 0 : currPosition;
    }

    return replicas;
  }

  /**
   * Positional variant: nodes are cut into consecutive blocks of replication, and block g
   * (counting from 1) gets partitions below numPartitions*g/groups. Example: 10 partitions in 3
   * groups give 0-2, 3-5 and 6-9.
   */
  public static IdealState doAssignment(List<String> nodes, int replication, int numPartitions,
                                        String database, List<String> currentMasters){
    if((nodes.size() % replication) != 0){
      throw new RuntimeException("The number of nodes in the cluster " +
          "must be multiple of replication factor");
    }
    IdealState idealState = new IdealState(database);
    idealState.setStateModelDefRef("MasterSlave");
    idealState.setIdealStateMode(IdealState.IdealStateModeProperty.CUSTOMIZED.toString());
    idealState.setNumPartitions(numPartitions);
    idealState.setReplicas(replication + "");
    int groups = nodes.size() / replication;
    int partitionId = 0;
    for(int currentGroup = 1; currentGroup <= groups; currentGroup++){
      int distributed = 0;
      for(; partitionId < (numPartitions * currentGroup)/groups && partitionId < numPartitions; partitionId++){
        distributed++;
        //Assign slaves to each partition.
        for(int j=0; j< replication; j++){
          idealState.setPartitionState(database + "_" + partitionId, nodes.get((currentGroup - 1) * replication  + j), "SLAVE");
        }
        //Assign master to the correct node.

        boolean masterSet = false;
        // A node of the block becomes MASTER if it is in currentMasters, and SLAVE otherwise; if
        // no node is, the block's first node is made MASTER below. Two current masters in one
        // block give a partition two masters, which verifyIdealState rejects.
        for(int j=0; j< replication; j++){
          String partition = database + "_" + partitionId;
          String nodeName = nodes.get((currentGroup - 1) * replication + j);
         if(currentMasters.contains(nodeName)){
           idealState.setPartitionState(partition, nodeName, "MASTER");
           masterSet = true;
         }
         else
           idealState.setPartitionState(partition, nodeName, "SLAVE");
        }
        if(!masterSet){
          idealState.setPartitionState(database + "_" + partitionId, nodes.get((currentGroup - 1) * replication), "MASTER");
        }
      }
      System.out.println("assigned:" + distributed + " to group "+ currentGroup);
    }

    if(!verifyIdealState(idealState))
      throw new RuntimeException("Invalid idealstate." +
          " Master count for a partition must not be greater than 1");
    return idealState;
  }

  /**
   * Returns false as soon as a partition in a customized MasterSlave state has a MASTER count
   * other than one, compared case-insensitively. Any other model or mode passes unchecked.
   */
  static boolean verifyIdealState(IdealState idealState){
    if(idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave")){
      if(idealState.getIdealStateMode() == IdealState.IdealStateModeProperty.CUSTOMIZED){
        for(String key : idealState.getPartitionSet()){
          Map<String, String> mapField = idealState.getRecord().getMapField(key);
          int masterCount =0;
          for(String val : mapField.values()){
            if(val.equalsIgnoreCase("MASTER")){
              masterCount++;
            }
          }
          if(masterCount != 1) {
            System.out.println("Partition " + key + " has " + masterCount + " masters");
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Expects five arguments, with an optional sixth giving the first MySQL port; given more than
   * six arguments, the port is ignored. Non-numeric counts or a non-numeric port throw from
   * parseInt.
   */
  public static void main(String[] args)
  {
     int portStart = -1;
    if (args.length < 5)
    {
      System.out.println("Insufficient parameters");
      System.out.println("USAGE:  TopologyGeneratorForMysqlBasedReplication  <zkaddress> <clusterName> <database> <numPartitions> <replicationFactor> <mysql_port(optional)>");
      System.exit(1);
    }

    if(args.length == 6)
      portStart = Integer.parseInt(args[5]);
    String zkAddress = args[0];
    String clusterName = args[1];
    String database = args[2];
    int numPartitions = Integer.parseInt(args[3]);
    int replication = Integer.parseInt(args[4]);
    setupIdealState(zkAddress, clusterName, database, numPartitions, replication, portStart);
  }

  /**
   * Connects to ZooKeeper, computes the assignment from the cluster's current state and prints the
   * serialized record. It then writes the assignment and, if asked, the MySQL ports. Any exception
   * is printed and returns false, and the client is closed on every path.
   */
  private static boolean setupIdealState(String zkAddress,
                                         String clusterName,
                                         String database,
                                         int numPartitions,
                                         int replication, int portStart)
  {
    ZkClient zkClient = null;
    try
    {
      zkClient = new ZkClient(zkAddress);
      zkClient.setZkSerializer(new ZNRecordSerializer());
      ZKHelixDataAccessor dataAccessor =
          new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor(zkClient));
      zkClient.waitUntilConnected(10, TimeUnit.SECONDS);

      TopologyGeneratorForMysqlBasedReplication generator =
          new TopologyGeneratorForMysqlBasedReplication();
      IdealState assignment =
          doAssignment(dataAccessor, clusterName, replication, numPartitions, database);
      ZNRecordSerializer znRecordSerializer = new ZNRecordSerializer();
      String dbIdealState = new String(znRecordSerializer.serialize(assignment.getRecord()));
      System.out.println(dbIdealState);

      generator.writeAssignmentToZK(clusterName, database, assignment, zkClient);
      if(portStart > -1)
      {
        System.out.println("Setting the mysql port in instance config");
        addMysqlPortToConfig(clusterName, zkClient, portStart);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      if (zkClient != null)
      {
        zkClient.close();
      }

    }
    return true;
  }

  /**
   * Groups nodes by rack id, keeping racks in first-seen order through the map from rack id to
   * list index. A node's master flag comes from its membership in currentMasters.
   */
  private static List<RackGroup> getRackGroups(List<String> nodes, List<String> rackIds, List<String> currentMasters)
  {
    Map<String, Integer> rackGroupMap = new HashMap<String, Integer>();
    List<RackGroup> rackGroups = new ArrayList<RackGroup>();
    for (int pos = 0; pos < rackIds.size(); pos++)
    {
      String rackId = rackIds.get(pos);
      String nodeName = nodes.get(pos);
      boolean isMaster = currentMasters.contains(nodeName);

      if (rackGroupMap.containsKey(rackId))
      {
        int index = rackGroupMap.get(rackId);
        rackGroups.get(index).addNodeToRack(nodeName, isMaster);
      }
      else
      {
        int currSize = rackGroupMap.size();
        RackGroup rackGroup = new RackGroup();
        rackGroup.addNodeToRack(nodeName, isMaster);
        rackGroupMap.put(rackId, currSize);
        rackGroups.add(rackGroup);
      }
    }
    return rackGroups;
  }

  /**
   * Participant names are sorted as strings, and each is split on underscores, taking the second
   * piece as its port. The first sorted name sets the base. Example: a MySQL start of 3306 with
   * names h_12918 and h_12920 gives ports 3306 and 3307. A name with no underscore throws, which
   * setupIdealState reports as a failure.
   */
  private static void addMysqlPortToConfig(String clusterName, ZkClient zkClient, int mysqlStartPort)
  {
    //get children
    String root = "/" + clusterName + "/" + "CONFIGS/PARTICIPANT";
    List<String> children = zkClient.getChildren(root);
    Collections.sort(children);
    int espressoPortStart = -1;
    for(String  child : children)
    {
      System.out.println(child);
      int espressoPort = Integer.parseInt(child.split("\\_")[1]);
      if(espressoPortStart == -1)
        espressoPortStart = espressoPort;
      int mysqlPort = mysqlStartPort + (espressoPort - espressoPortStart)/2;
      String path = root + "/" + child;
      System.out.println("Setting the mysql port:" + mysqlPort + " for instance:"+ child);
      ZNRecord record = zkClient.<ZNRecord>readData(path);
      record.setSimpleField("mysql_port",mysqlPort+"");
      zkClient.writeData(path, record);
    }

  }

  public boolean writeAssignmentToZK(String clusterName,
                                     String dbName,
                                     IdealState idealState,
                                     ZkClient zkClient)
  {
    // With parents enabled, the node and its parents are created, with no failure if they already
    // exist; writeData then replaces the stored record.
    zkClient.createPersistent("/" + clusterName + "/IDEALSTATES/" + dbName, true);
    zkClient.writeData("/" + clusterName + "/IDEALSTATES/" + dbName, idealState.getRecord());
    return true;
  }

  /**
   * Gathers every node that is MASTER for any partition of any MasterSlave ideal state, including
   * an earlier one for this database. It rejects a replication that differs from an existing
   * state's, unless that state says 0. Instance names are sorted so the positional blocks stay
   * stable between runs.
   */
  public static IdealState doAssignment(HelixDataAccessor dataAccessor,
                                        String clusterName,
                                        int replication,
                                        int numPartitions,
                                        String database)
  {
    List<String> currentMasters = new ArrayList<String>();
    List<IdealState> idealStates = dataAccessor.getChildValues(dataAccessor.keyBuilder().idealStates());
    for (IdealState idealState : idealStates)
    {
      if (idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
      {
        if (!idealState.getReplicas().equals(replication + "") && !idealState.getReplicas().equals("0"))
        {
          throw new RuntimeException(
              "All idealstates with MasterSlave statemodel must have same replication number. Existing : "
                  + idealState.getReplicas() + " new : " + replication);
        }
        for (String partitionName : idealState.getPartitionSet())
        {
          for (String nodeName : idealState.getInstanceStateMap(partitionName).keySet())
          {
            if (idealState.getInstanceStateMap(partitionName).get(nodeName).equals("MASTER"))
            {
              currentMasters.add(nodeName);
            }
          }
        }
      }
    }
    List<String> nodes = dataAccessor.getChildNames(dataAccessor.keyBuilder().instanceConfigs());
    Collections.sort(nodes);
    return doAssignment(nodes, replication, numPartitions, database, currentMasters);
  }

  /**
   * Holds one rack's nodes in insertion order; getNextReplicas drains them and drops the group
   * once it is empty.
   */
  private static class RackGroup
  {
    private final List<Node> _nodes = new LinkedList<Node>();

    public RackGroup()
    {
    }

    public void addNodeToRack(String name, boolean isMaster)
    {
      Node node = new Node(name, isMaster);
      _nodes.add(node);
    }

    /**
     * Removes a node for this rack group based on its master status (master / slave)
     */
    public Node deleteNode(boolean isMaster)
    {
      for (int i = 0; i < _nodes.size(); i++)
      {
        Node node = _nodes.get(i);
        if (node.isMaster() == isMaster)
        {
          _nodes.remove(i);
          return node;
        }
      }

      return null;
    }

    public int size()
    {
      return _nodes.size();
    }
  }

  /**
   * Immutable pairing of an instance name with whether it was a current master; toString returns
   * the name, so replica lists print as names.
   */
  private static class Node
  {
    private final String _name;
    private final boolean _isMaster;

    public Node(String name, boolean isMaster)
    {
      _name = name;
      _isMaster = isMaster;
    }

    public String getName()
    {
      return _name;
    }

    public boolean isMaster()
    {
      return _isMaster;
    }

    @Override
    public String toString()
    {
      return _name;
    }
  }
}
