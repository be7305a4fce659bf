// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.ConfigAccessor;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixException;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.IdealState.IdealStateModeProperty;
import com.linkedin.helix.model.InstanceConfig;

/**
 * {@link HelixAdmin} over a data layer: ZooKeeper here, the file store through
 * {@link com.linkedin.helix.manager.file.FileHelixAdmin}.
 */
public class ZKHelixAdmin implements HelixAdmin
{
  private static final Logger LOG = Logger.getLogger(ZKHelixAdmin.class);

  /** the directories of a cluster, below /&lt;cluster&gt; */
  private static final String[] CLUSTER_DIRS = { "IDEALSTATES", "EXTERNALVIEW", "LIVEINSTANCES", "INSTANCES",
      "STATEMODELDEFS", "CONFIGS/CLUSTER", "CONFIGS/PARTICIPANT", "CONFIGS/RESOURCE", "CONTROLLER/MESSAGES",
      "CONTROLLER/STATUSUPDATES", "CONTROLLER/ERRORS", "CONTROLLER/HISTORY", "PROPERTYSTORE" };

  /** the directories of an instance, below /&lt;cluster&gt;/INSTANCES/&lt;instance&gt; */
  private static final PropertyType[] INSTANCE_DIRS = { PropertyType.CURRENTSTATES, PropertyType.MESSAGES,
      PropertyType.STATUSUPDATES, PropertyType.ERRORS };

  private final BaseDataAccessor<ZNRecord> _baseDataAccessor;
  private final ConfigAccessor _configAccessor;

  public ZKHelixAdmin(ZkClient zkClient)
  {
    this(new ZkBaseDataAccessor<ZNRecord>(zkClient));
  }

  public ZKHelixAdmin(BaseDataAccessor<ZNRecord> baseDataAccessor)
  {
    _baseDataAccessor = baseDataAccessor;
    _configAccessor = new ConfigAccessor(baseDataAccessor);
  }

  private HelixDataAccessor accessor(String clusterName)
  {
    return new ZKHelixDataAccessor(clusterName, _baseDataAccessor);
  }

  private void mkdir(String path)
  {
    if (!_baseDataAccessor.exists(path, 0))
    {
      _baseDataAccessor.create(path, null, AccessOption.PERSISTENT);
    }
  }

  @Override
  public void addCluster(String clusterName, boolean overwrite)
  {
    String root = "/" + clusterName;
    if (overwrite && _baseDataAccessor.exists(root, 0))
    {
      LOG.info("removing the existing cluster " + clusterName);
      _baseDataAccessor.remove(root, 0);
    }
    for (String dir : CLUSTER_DIRS)
    {
      mkdir(root + "/" + dir);
    }
    String clusterConfig = PropertyPathConfig.getPath(PropertyType.CONFIGS, clusterName, "CLUSTER", clusterName);
    _baseDataAccessor.create(clusterConfig, new ZNRecord(clusterName), AccessOption.PERSISTENT);
  }

  @Override
  public List<String> getClusters()
  {
    List<String> clusters = new ArrayList<String>();
    List<String> names = _baseDataAccessor.getChildNames("/", 0);
    if (names != null)
    {
      for (String name : names)
      {
        if (_baseDataAccessor.exists("/" + name + "/IDEALSTATES", 0))
        {
          clusters.add(name);
        }
      }
    }
    return clusters;
  }

  @Override
  public void addInstance(String clusterName, InstanceConfig instanceConfig)
  {
    String instanceName = instanceConfig.getInstanceName();
    PropertyKey key = accessor(clusterName).keyBuilder().instanceConfig(instanceName);
    if (!_baseDataAccessor.create(key.getPath(), instanceConfig.getRecord(), AccessOption.PERSISTENT))
    {
      throw new HelixException("instance " + instanceName + " already exists in cluster " + clusterName);
    }
    for (PropertyType type : INSTANCE_DIRS)
    {
      mkdir(PropertyPathConfig.getPath(type, clusterName, instanceName));
    }
  }

  @Override
  public void dropInstance(String clusterName, InstanceConfig instanceConfig)
  {
    String instanceName = instanceConfig.getInstanceName();
    // Dropping an instance that is not in the cluster passes silently in this stub: both removes
    // just run and their results are ignored. Helix's ZKHelixAdmin first checks that the
    // instance's config node and its instance node exist, and throws a HelixException if either is
    // missing.
    _baseDataAccessor.remove(accessor(clusterName).keyBuilder().instanceConfig(instanceName).getPath(), 0);
    _baseDataAccessor.remove(PropertyPathConfig.getPath(PropertyType.INSTANCES, clusterName, instanceName), 0);
  }

  @Override
  public InstanceConfig getInstanceConfig(String clusterName, String instanceName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    return accessor.getProperty(accessor.keyBuilder().instanceConfig(instanceName));
  }

  private void updateInstanceConfig(String clusterName, final String instanceName, final DataUpdater<InstanceConfig> updater)
  {
    String path = accessor(clusterName).keyBuilder().instanceConfig(instanceName).getPath();
    if (!_baseDataAccessor.exists(path, 0))
    {
      throw new HelixException("instance " + instanceName + " does not exist in cluster " + clusterName);
    }
    _baseDataAccessor.update(path, new DataUpdater<ZNRecord>()
    {
      @Override
      public ZNRecord update(ZNRecord current)
      {
        return updater.update(new InstanceConfig(current == null ? new ZNRecord(instanceName) : current)).getRecord();
      }
    }, AccessOption.PERSISTENT);
  }

  @Override
  public void enableInstance(String clusterName, String instanceName, final boolean enabled)
  {
    updateInstanceConfig(clusterName, instanceName, new DataUpdater<InstanceConfig>()
    {
      @Override
      public InstanceConfig update(InstanceConfig config)
      {
        config.setInstanceEnabled(enabled);
        return config;
      }
    });
  }

  @Override
  public void enablePartition(String clusterName, String instanceName, String resourceName,
                              final String partitionName, final boolean enabled)
  {
    updateInstanceConfig(clusterName, instanceName, new DataUpdater<InstanceConfig>()
    {
      @Override
      public InstanceConfig update(InstanceConfig config)
      {
        config.setInstanceEnabledForPartition(partitionName, enabled);
        return config;
      }
    });
  }

  @Override
  public List<String> getInstancesInCluster(String clusterName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    return accessor.getChildNames(accessor.keyBuilder().instances());
  }

  @Override
  public void addResource(String clusterName, String resourceName, int numPartitions, String stateModelRef)
  {
    IdealState idealState = new IdealState(resourceName);
    idealState.setNumPartitions(numPartitions);
    idealState.setStateModelDefRef(stateModelRef);
    idealState.setIdealStateMode(IdealStateModeProperty.AUTO.toString());
    idealState.setReplicas("0");
    String path = accessor(clusterName).keyBuilder().idealStates(resourceName).getPath();
    if (!_baseDataAccessor.create(path, idealState.getRecord(), AccessOption.PERSISTENT))
    {
      throw new HelixException("resource " + resourceName + " already exists in cluster " + clusterName);
    }
  }

  @Override
  public void dropResource(String clusterName, String resourceName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    accessor.removeProperty(accessor.keyBuilder().idealStates(resourceName));
  }

  @Override
  public List<String> getResourcesInCluster(String clusterName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    return new ArrayList<String>(accessor.getChildNames(accessor.keyBuilder().idealStates()));
  }

  @Override
  public IdealState getResourceIdealState(String clusterName, String resourceName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    return accessor.getProperty(accessor.keyBuilder().idealStates(resourceName));
  }

  @Override
  public void setResourceIdealState(String clusterName, String resourceName, IdealState idealState)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    accessor.setProperty(accessor.keyBuilder().idealStates(resourceName), idealState);
  }

  @Override
  public ExternalView getResourceExternalView(String clusterName, String resourceName)
  {
    HelixDataAccessor accessor = accessor(clusterName);
    return accessor.getProperty(accessor.keyBuilder().externalView(resourceName));
  }

  @Override
  public Map<String, String> getConfig(ConfigScope scope, Set<String> keys)
  {
    return _configAccessor.get(scope, keys == null ? Collections.<String> emptySet() : keys);
  }

  @Override
  public void setConfig(ConfigScope scope, Map<String, String> properties)
  {
    _configAccessor.set(scope, properties);
  }
}
