// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.Collections;
import java.util.List;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.DataAccessor;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.ZNRecordUpdater;

/** The older {@link DataAccessor} over a data layer (ZooKeeper, or the file store in static mode). */
public class ZKDataAccessor implements DataAccessor
{
  private final String _clusterName;
  private final BaseDataAccessor<ZNRecord> _baseDataAccessor;

  public ZKDataAccessor(String clusterName, ZkClient zkClient)
  {
    this(clusterName, new ZkBaseDataAccessor<ZNRecord>(zkClient));
  }

  public ZKDataAccessor(String clusterName, BaseDataAccessor<ZNRecord> baseDataAccessor)
  {
    _clusterName = clusterName;
    _baseDataAccessor = baseDataAccessor;
  }

  private String path(PropertyType type, String... keys)
  {
    return PropertyPathConfig.getPath(type, _clusterName, keys);
  }

  private static int options(PropertyType type)
  {
    return type.isEphemeral() ? AccessOption.EPHEMERAL : AccessOption.PERSISTENT;
  }

  @Override
  public boolean setProperty(PropertyType type, ZNRecord value, String... keys)
  {
    return _baseDataAccessor.set(path(type, keys), value, options(type));
  }

  @Override
  public boolean updateProperty(PropertyType type, ZNRecord value, String... keys)
  {
    return _baseDataAccessor.update(path(type, keys), new ZNRecordUpdater(value), options(type));
  }

  @Override
  public ZNRecord getProperty(PropertyType type, String... keys)
  {
    return _baseDataAccessor.get(path(type, keys), null, options(type));
  }

  @Override
  public boolean removeProperty(PropertyType type, String... keys)
  {
    return _baseDataAccessor.remove(path(type, keys), options(type));
  }

  @Override
  public List<String> getChildNames(PropertyType type, String... keys)
  {
    List<String> names = _baseDataAccessor.getChildNames(path(type, keys), options(type));
    return names == null ? Collections.<String> emptyList() : names;
  }

  @Override
  public List<ZNRecord> getChildValues(PropertyType type, String... keys)
  {
    return _baseDataAccessor.getChildren(path(type, keys), options(type));
  }
}
