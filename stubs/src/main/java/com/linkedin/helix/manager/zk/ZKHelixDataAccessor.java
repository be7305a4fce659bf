// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.ZNRecordUpdater;

/**
 * {@link HelixDataAccessor} over a data layer (ZooKeeper, or the file store in static mode).
 */
public class ZKHelixDataAccessor implements HelixDataAccessor
{
  private final String _clusterName;
  private final BaseDataAccessor<ZNRecord> _baseDataAccessor;
  private final PropertyKey.Builder _keyBuilder;

  public ZKHelixDataAccessor(String clusterName, BaseDataAccessor<ZNRecord> baseDataAccessor)
  {
    _clusterName = clusterName;
    _baseDataAccessor = baseDataAccessor;
    _keyBuilder = new PropertyKey.Builder(clusterName);
  }

  public String getClusterName()
  {
    return _clusterName;
  }

  private static int options(PropertyKey key)
  {
    return key.getType().isEphemeral() ? AccessOption.EPHEMERAL : AccessOption.PERSISTENT;
  }

  @SuppressWarnings("unchecked")
  private static <T extends HelixProperty> T wrap(PropertyKey key, ZNRecord record)
  {
    Class<? extends HelixProperty> clazz = key.getTypeClass() == null ? HelixProperty.class : key.getTypeClass();
    return (T) HelixProperty.convertToTypedInstance(clazz, record);
  }

  @Override
  public PropertyKey.Builder keyBuilder()
  {
    return _keyBuilder;
  }

  @Override
  public <T extends HelixProperty> T getProperty(PropertyKey key)
  {
    return wrap(key, _baseDataAccessor.get(key.getPath(), null, options(key)));
  }

  @Override
  public <T extends HelixProperty> boolean setProperty(PropertyKey key, T value)
  {
    return _baseDataAccessor.set(key.getPath(), value.getRecord(), options(key));
  }

  @Override
  public <T extends HelixProperty> boolean updateProperty(PropertyKey key, T value)
  {
    return _baseDataAccessor.update(key.getPath(), new ZNRecordUpdater(value.getRecord()), options(key));
  }

  @Override
  public boolean removeProperty(PropertyKey key)
  {
    return _baseDataAccessor.remove(key.getPath(), options(key));
  }

  @Override
  public <T extends HelixProperty> List<T> getChildValues(PropertyKey key)
  {
    List<T> values = new ArrayList<T>();
    for (ZNRecord record : _baseDataAccessor.getChildren(key.getPath(), options(key)))
    {
      values.add(ZKHelixDataAccessor.<T> wrap(key, record));
    }
    return values;
  }

  @Override
  public <T extends HelixProperty> Map<String, T> getChildValuesMap(PropertyKey key)
  {
    Map<String, T> map = new TreeMap<String, T>();
    for (T value : this.<T> getChildValues(key))
    {
      map.put(value.getId(), value);
    }
    return map;
  }

  @Override
  public List<String> getChildNames(PropertyKey key)
  {
    List<String> names = _baseDataAccessor.getChildNames(key.getPath(), options(key));
    return names == null ? Collections.<String> emptyList() : names;
  }

  @Override
  public BaseDataAccessor<ZNRecord> getBaseDataAccessor()
  {
    return _baseDataAccessor;
  }

  public void shutdown()
  {
    // nothing cached
  }
}
