/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager.zk;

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
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

/**
 * A member of a cluster kept in ZooKeeper. Its connection (and session) is opened when first needed
 * and closed by disconnect(). A participant also stands for controller leader.
 */
public class ZKHelixManager extends AbstractHelixManager
{
  private final String _zkAddress;
  private ZkBaseDataAccessor<ZNRecord> _baseAccessor;

  public ZKHelixManager(String clusterName, String instanceName, InstanceType instanceType, String zkAddress)
  {
    super(clusterName, instanceName, instanceType);
    _zkAddress = zkAddress;
  }

  @Override
  protected ClusterStore createClusterStore()
  {
    return new ZkClusterStore(_zkAddress);
  }

  @Override
  protected boolean participantLeadsController()
  {
    return true;
  }

  public ZkClient getZkClient()
  {
    return ((ZkClusterStore) getClusterStore()).getZkClient();
  }

  private synchronized ZkBaseDataAccessor<ZNRecord> getBaseAccessor()
  {
    if (_baseAccessor == null)
    {
      _baseAccessor = new ZkBaseDataAccessor<ZNRecord>(getZkClient());
    }
    return _baseAccessor;
  }

  @Override
  protected synchronized void onStoreClosed()
  {
    _baseAccessor = null;
  }

  @Override
  public DataAccessor getDataAccessor()
  {
    return new ZKDataAccessor(_clusterName, getBaseAccessor());
  }

  @Override
  public HelixDataAccessor getHelixDataAccessor()
  {
    return new ZKHelixDataAccessor(_clusterName, getBaseAccessor());
  }

  @Override
  public ConfigAccessor getConfigAccessor()
  {
    return new ConfigAccessor(getBaseAccessor());
  }

  @Override
  public HelixAdmin getClusterManagmentTool()
  {
    return new ZKHelixAdmin(getBaseAccessor());
  }

  @Override
  public ZkHelixPropertyStore<ZNRecord> getHelixPropertyStore()
  {
    return new ZkHelixPropertyStore<ZNRecord>(getBaseAccessor(),
        PropertyPathConfig.getPath(PropertyType.PROPERTYSTORE, _clusterName), null);
  }
}
