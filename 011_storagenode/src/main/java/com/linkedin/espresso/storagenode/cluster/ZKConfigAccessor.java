/*
 * Reads and writes string settings in one participant's config scope of a Helix cluster, through
 * an administrator-type Helix manager. The constructor only creates the manager. start connects it
 * and builds the accessor and scope, so it must run before readConfig or writeConfig. shutdown
 * disconnects the manager.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.ConfigAccessor;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.ConfigScopeBuilder;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;

import org.apache.log4j.Logger;

public class ZKConfigAccessor
{
  private final String _instanceName;
  private HelixManager _adminManager;
  private ConfigAccessor _accessor;
  private ConfigScope _instanceCfgScope;
  private final String _clusterName;

  private static final Logger LOG = Logger.getLogger(ZKConfigAccessor.class);

  public ZKConfigAccessor(String clusterName, String instanceName, String zkAddr)
      throws Exception
  {
    _clusterName = clusterName;
    _instanceName = instanceName;
    _adminManager = HelixManagerFactory.getZKHelixManager(clusterName,
                                                          _instanceName,
                                                          InstanceType.ADMINISTRATOR,
                                                          zkAddr);
  }

  public void start() throws Exception
  {
    LOG.info("Starting the Helix Admin Manager for writing configs to Zookeeper");
    _adminManager.connect();

    _accessor = _adminManager.getConfigAccessor();
    ConfigScopeBuilder builder = new ConfigScopeBuilder();
    // The scope names this instance as participant within this cluster, so each key read or
    // written belongs to that instance's config.
    builder.forParticipant(_instanceName).forCluster(_clusterName);
    _instanceCfgScope = builder.build();

  }

  public ZKConfigAccessor writeConfig(String key, String value)
  {
    debug("Writing Config to ZK Key - " + key + "; Value - " + value);
    _accessor.set(_instanceCfgScope, key, value);

    // Returning this lets several writes be chained.
    return this;
  }

  public String readConfig(String key)
  {
    String value = _accessor.get(_instanceCfgScope, key);
    // Values read are logged at trace level, so they show only when trace logging is on.
    LOG.trace("Reading Config from ZK Key - " + key + "; Value - " + value);
    return value;
  }

  public void shutdown()
  {
    LOG.info("Disconnecting the Helix Admin Manager after writing configs to Zookeeper");
    _adminManager.disconnect();
  }

  private void debug(String string)
  {
    if(LOG.isDebugEnabled())
      LOG.debug(string);
  }

}
