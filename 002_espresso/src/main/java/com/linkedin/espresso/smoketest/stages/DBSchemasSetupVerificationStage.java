/*
 * For each database that has an ideal state in the cluster, checks three things for MasterSlave
 * databases. The partition count must be numeric, there must be one ideal-state mapping per
 * partition, and the count must match the database schema from the schema manager. Databases using
 * any other state model are skipped.
 */
package com.linkedin.espresso.smoketest.stages;

import com.linkedin.espresso.schema.SchemaManager;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.smoketest.SmokeTestContext;
import com.linkedin.espresso.smoketest.SmokeTestException;
import com.linkedin.espresso.smoketest.SmokeTestStage;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.util.HelixUtil;

import java.util.List;

import org.I0Itec.zkclient.ZkClient;

public class DBSchemasSetupVerificationStage extends SmokeTestStage {

  @Override
  public void run(SmokeTestContext context) throws Exception {
    ZkClient client = (ZkClient) context.getAttribute("zkclient");
    SchemaManager _schemaManager = (SchemaManager) context.getAttribute("schemaManager");
    String clusterName = _config.getClusterName();
    ZNRecordSerializer serializer =  (ZNRecordSerializer) context.getAttribute("znRecordSerializer");
    String idealStatePath = HelixUtil.getIdealStatePath(clusterName);
    System.out.println("IDEALSTATE=" + idealStatePath);
    List<String> children = client.getChildren(idealStatePath);

    // A cluster with no ideal states fails the stage before any database record is read.
    if(children == null || children.size() <= 0)
    {
      throw new Exception("No database setup on the cluster:" + clusterName);
    }
    for(String database : children)
    {
      byte[] data = client.readData(HelixUtil.getIdealStatePath(clusterName, database));
      ZNRecord record = (ZNRecord) serializer.deserialize(data);
      IdealState is = new IdealState(record);

      // The state model name is compared ignoring case, so "masterslave" is checked as well.
      if(!is.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
      {
        //Do not check for non-masterslave databases
        continue;
      }

      String partitions = record.getSimpleField("NUM_PARTITIONS");
      int numPartitionsInIdealState = -1;
      // A missing or non-numeric NUM_PARTITIONS value fails to parse and is reported with its raw
      // value.
      try
      {
        numPartitionsInIdealState = Integer.parseInt(partitions);
      } catch (Exception e)
      {
        throw new SmokeTestException("Invalid partitions:" + partitions + " for Database:" + database);
      }
      // Each partition must appear as one map field: with NUM_PARTITIONS "8", exactly eight map
      // fields pass and seven fail.
      if(numPartitionsInIdealState != record.getMapFields().size())
      {
        throw new SmokeTestException("IdealState not defined for all partitions:" + numPartitionsInIdealState + "Defined:" + record.getMapFields().size());
      }

      // The schema's partition count must equal the ideal state's, so a database whose partition
      // count differs between the two is caught here.
      DBSchema dbSchema = _schemaManager.getDBSchema(database);
      int numPartitionsInSchema = dbSchema.getPartitionManager().getNumPartitions();
      if(numPartitionsInSchema != numPartitionsInIdealState)
      {
        throw new SmokeTestException("Num partition in IdealState:" + numPartitionsInIdealState + " does not match the partitions in schema:" + numPartitionsInSchema);
      }
    }
  }

}
