/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.controller;

import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;

import org.apache.log4j.Logger;

/**
 * Runs a controller for a cluster kept in ZooKeeper, until the process is stopped:
 * {@code HelixControllerMain -zkSvr localhost:2181 -cluster ESPRESSO_STORAGE [-controllerName name]}.
 * (Every storage node also stands for controller leader, so a separate controller is optional.)
 */
public class HelixControllerMain
{
  private static final Logger LOG = Logger.getLogger(HelixControllerMain.class);

  public static void main(String[] args) throws Exception
  {
    String zkAddress = null;
    String clusterName = null;
    String controllerName = "controller_" + System.currentTimeMillis();
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      if ("-zkSvr".equals(args[i]))
      {
        zkAddress = args[i + 1];
      }
      else if ("-cluster".equals(args[i]))
      {
        clusterName = args[i + 1];
      }
      else if ("-controllerName".equals(args[i]))
      {
        controllerName = args[i + 1];
      }
    }
    if (zkAddress == null || clusterName == null)
    {
      System.err.println("usage: HelixControllerMain -zkSvr <host:port> -cluster <cluster> [-controllerName <name>]");
      System.exit(1);
    }
    final HelixManager manager =
        HelixManagerFactory.getZKHelixManager(clusterName, controllerName, InstanceType.CONTROLLER, zkAddress);
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      @Override
      public void run()
      {
        manager.disconnect();
      }
    });
    manager.connect();
    LOG.info("Controller " + controllerName + " of cluster " + clusterName + " started");
    Thread.currentThread().join();
  }
}
