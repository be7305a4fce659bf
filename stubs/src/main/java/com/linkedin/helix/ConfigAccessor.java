// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.I0Itec.zkclient.DataUpdater;

import com.linkedin.helix.ConfigScope.ConfigScopeProperty;

/** Reads and writes config keys: simple fields of the scope's record. */
public class ConfigAccessor
{
  private final BaseDataAccessor<ZNRecord> _accessor;

  public ConfigAccessor(BaseDataAccessor<ZNRecord> accessor)
  {
    _accessor = accessor;
  }

  /** null when the record or key is absent */
  public String get(ConfigScope scope, String key)
  {
    ZNRecord record = _accessor.get(scope.getPath(), null, AccessOption.PERSISTENT);
    return record == null ? null : record.getSimpleField(key);
  }

  /** the present keys among the given ones */
  public Map<String, String> get(ConfigScope scope, Set<String> keys)
  {
    Map<String, String> map = new TreeMap<String, String>();
    ZNRecord record = _accessor.get(scope.getPath(), null, AccessOption.PERSISTENT);
    if (record != null)
    {
      for (String key : keys)
      {
        if (record.getSimpleField(key) != null)
        {
          map.put(key, record.getSimpleField(key));
        }
      }
    }
    return map;
  }

  public void set(ConfigScope scope, String key, String value)
  {
    Map<String, String> map = new TreeMap<String, String>();
    map.put(key, value);
    set(scope, map);
  }

  /** a participant's config must exist already (ClusterSetup -addNode); the others are created */
  public void set(final ConfigScope scope, final Map<String, String> keyValues)
  {
    _accessor.update(scope.getPath(), new DataUpdater<ZNRecord>()
    {
      @Override
      public ZNRecord update(ZNRecord current)
      {
        if (current == null && scope.getScope() == ConfigScopeProperty.PARTICIPANT)
        {
          throw new HelixException("instance " + scope.getScopeKey() + " is not set up in cluster "
              + scope.getClusterName());
        }
        ZNRecord record = current == null ? new ZNRecord(scope.getScopeKey()) : current;
        record.getSimpleFields().putAll(keyValues);
        return record;
      }
    }, AccessOption.PERSISTENT);
  }
}
