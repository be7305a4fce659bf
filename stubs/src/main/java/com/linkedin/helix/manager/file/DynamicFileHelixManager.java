/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager.file;

import com.linkedin.helix.ConfigAccessor;
import com.linkedin.helix.DataAccessor;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.manager.ClusterStore;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.store.file.FileBaseDataAccessor;
import com.linkedin.helix.store.file.FilePropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

/**
 * A member of a cluster kept in a file property store (the storage node's static mode, where the
 * controller and the participant run in one JVM). Only the CONTROLLER manager leads.
 */
public class DynamicFileHelixManager extends AbstractHelixManager
{
  private final FilePropertyStore<ZNRecord> _store;

  public DynamicFileHelixManager(String clusterName, String instanceName, InstanceType instanceType,
                                 FilePropertyStore<ZNRecord> store)
  {
    super(clusterName, instanceName, instanceType);
    _store = store;
  }

  @Override
  protected ClusterStore createClusterStore()
  {
    return new FileClusterStore(_store);
  }

  @Override
  protected boolean participantLeadsController()
  {
    return false;
  }

  @Override
  public DataAccessor getDataAccessor()
  {
    return new FileDataAccessor(_store, _clusterName);
  }

  @Override
  public HelixDataAccessor getHelixDataAccessor()
  {
    return new ZKHelixDataAccessor(_clusterName, new FileBaseDataAccessor<ZNRecord>(_store));
  }

  @Override
  public ConfigAccessor getConfigAccessor()
  {
    return new ConfigAccessor(new FileBaseDataAccessor<ZNRecord>(_store));
  }

  @Override
  public HelixAdmin getClusterManagmentTool()
  {
    return new FileHelixAdmin(_store);
  }

  /**
   * @return the cluster's property store (/c/PROPERTYSTORE) in the file store
   */
  @Override
  public ZkHelixPropertyStore<ZNRecord> getHelixPropertyStore()
  {
    return new ZkHelixPropertyStore<ZNRecord>(new FileBaseDataAccessor<ZNRecord>(_store),
        PropertyPathConfig.getPath(PropertyType.PROPERTYSTORE, _clusterName))
    {
    };
  }
}
