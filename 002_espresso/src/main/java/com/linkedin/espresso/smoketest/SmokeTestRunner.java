/*
 * Entry point that checks a running cluster through ZooKeeper. main reads the cluster name and
 * ZooKeeper address, plus an optional router list and schema root. The static run then wires four
 * verification stages into a pipeline in a fixed order, builds the shared context, and reports a
 * pass only if every stage completes. The context carries the ZooKeeper client, the schema manager
 * and the record serializer under string keys that the stages look up by the same names.
 */
package com.linkedin.espresso.smoketest;

import com.linkedin.espresso.schema.SchemaManager;
import com.linkedin.espresso.schema.SchemaManagerFactory;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.smoketest.stages.AreNodesRunningVerificationStage;
import com.linkedin.espresso.smoketest.stages.ClusterSetupVerificationStage;
import com.linkedin.espresso.smoketest.stages.DBSchemasSetupVerificationStage;
import com.linkedin.espresso.smoketest.stages.RoutingTableVerificationStage;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;

import java.util.concurrent.TimeUnit;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;

public class SmokeTestRunner {

  public boolean run(SmokeTestPipeline pipeline, SmokeTestConfig config, SmokeTestContext context) throws Exception {
    return pipeline.run(context, config);
  }

  public static void main(String[] args) throws Exception
  {
    String clusterName = "ESPRESSO_STORAGE";
    String routers = "";
    String zkAddress = "localhost:2181";
    String schemaMode = "zk";
    String rootSchemaDirectory = "schemas_registry";
    // With fewer than two arguments, usage is printed and the process exits with status 1. Only
    // routers and the schema root keep the defaults above when they are omitted.
    if(args.length < 2)
    {
      System.out.println("USAGE java com.linkedin.espresso.smoketest.SmokeTestRunner <cluster_name> <zkAddress> <Routers[optional]> <schema_root[optional]>");
      System.exit(1);
    }
    else
    {
      clusterName = args[0];
      zkAddress = args[1];
      if(args.length > 2) {
        routers = args[2];
      }
      if(args.length > 3)
      {
        rootSchemaDirectory = args[3];
      }
    }
    boolean passed = run(clusterName, routers, zkAddress, schemaMode, rootSchemaDirectory);

    if(passed)
    {
      System.out.println("Smoke Test Passed");
      System.exit(0);
    }
    System.out.println("Smoke Test Failed");
    System.exit(1);

  }

  public static boolean run(String clusterName, String routers, String zkAddress, String schemaMode, String rootSchemaDirectory) {
    System.out.println("Running smoke test against cluster:" + clusterName + " and zookeeper:" + zkAddress);
    boolean passed = false;
    try {
      long refreshPeriodMs = 1000;
      SmokeTestRunner runner = new SmokeTestRunner();
      SmokeTestPipeline pipeline = new SmokeTestPipeline();
      // Stages run in this order and the pipeline stops at the first failure, so the
      // path-existence checks come before the stages that read data under those paths.
      pipeline.addStage(new ClusterSetupVerificationStage());
      pipeline.addStage(new DBSchemasSetupVerificationStage());
      pipeline.addStage(new AreNodesRunningVerificationStage());
      pipeline.addStage(new RoutingTableVerificationStage());
      SmokeTestConfig config = new SmokeTestConfig();
      config.setClusterName(clusterName);
      config.setRouters(routers);
      config.setZkAddress(zkAddress);

      SmokeTestContext context = new SmokeTestContext();
      ZkClient zkClient = new ZkClient(zkAddress);
      zkClient.waitUntilConnected(10, TimeUnit.SECONDS);
      // With the pass-through serializer, readData returns raw bytes, which the stages decode
      // themselves with the ZNRecordSerializer stored below.
      zkClient.setZkSerializer(new BytesPushThroughSerializer());
      context.addAttribute("zkclient", zkClient);
      SchemaRegistry.Config schemaRegConfig = new SchemaRegistry.Config();
      schemaRegConfig.setRootSchemaNamespace(rootSchemaDirectory);
      schemaRegConfig.setRefreshPeriodMs(refreshPeriodMs);
      schemaRegConfig.setMode(schemaMode);
      schemaRegConfig.setZkAddress(zkAddress);
      SchemaManager schemaManager = SchemaManagerFactory.getSchemaManager(schemaRegConfig.build());
      context.addAttribute("schemaManager", schemaManager);
      context.addAttribute("znRecordSerializer",new ZNRecordSerializer());
      passed = runner.run(pipeline, config, context);
      zkClient.close();
    } catch (Exception e)
    {
      passed = false;
      e.printStackTrace();

    }
    return passed;
  }

}
