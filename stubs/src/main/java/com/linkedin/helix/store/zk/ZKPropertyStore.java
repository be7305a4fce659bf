// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store.zk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.I0Itec.zkclient.DataUpdater;
import org.I0Itec.zkclient.exception.ZkMarshallingError;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.zookeeper.data.Stat;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStat;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;

/** A property store on the ZooKeeper subtree below a root; values go through a {@link PropertySerializer}. */
public class ZKPropertyStore<T> implements PropertyStore<T>
{
  private final ZkClient _zkClient;
  private final ZkBaseDataAccessor<T> _accessor;
  private final String _root;

  public ZKPropertyStore(ZkClient zkClient, final PropertySerializer<T> serializer, String root)
  {
    _zkClient = zkClient;
    _zkClient.setZkSerializer(new ZkSerializer()
    {
      @SuppressWarnings("unchecked")
      @Override
      public byte[] serialize(Object data) throws ZkMarshallingError
      {
        try
        {
          return serializer.serialize((T) data);
        }
        catch (PropertyStoreException e)
        {
          throw new ZkMarshallingError(e);
        }
      }

      @Override
      public Object deserialize(byte[] bytes) throws ZkMarshallingError
      {
        try
        {
          return bytes == null ? null : serializer.deserialize(bytes);
        }
        catch (PropertyStoreException e)
        {
          throw new ZkMarshallingError(e);
        }
      }
    });
    _accessor = new ZkBaseDataAccessor<T>(zkClient);
    String r = root.startsWith("/") ? root : "/" + root;
    _root = r.endsWith("/") && r.length() > 1 ? r.substring(0, r.length() - 1) : r;
    if (!_zkClient.exists(_root))
    {
      _zkClient.createPersistent(_root, true);
    }
  }

  private String path(String key)
  {
    if (key.isEmpty() || key.equals("/"))
    {
      return _root;
    }
    return (_root.equals("/") ? "" : _root) + (key.startsWith("/") ? key : "/" + key);
  }

  @Override
  public void setProperty(String key, T value)
  {
    _accessor.set(path(key), value, AccessOption.PERSISTENT);
  }

  @Override
  public T getProperty(String key) throws PropertyStoreException
  {
    try
    {
      return _accessor.get(path(key), null, AccessOption.PERSISTENT);
    }
    catch (ZkMarshallingError e)
    {
      throw new PropertyStoreException("cannot read " + key, e);
    }
  }

  @Override
  public T getProperty(String key, PropertyStat propertyStat)
  {
    Stat stat = new Stat();
    T value = _accessor.get(path(key), stat, AccessOption.PERSISTENT);
    if (propertyStat != null && value != null)
    {
      propertyStat.setLastModifiedTime(stat.getMtime());
      propertyStat.setVersion(stat.getVersion());
    }
    return value;
  }

  @Override
  public void removeProperty(String key)
  {
    _accessor.remove(path(key), AccessOption.PERSISTENT);
  }

  @Override
  public List<String> getPropertyNames(String prefix)
  {
    List<String> names = new ArrayList<String>();
    String p = prefix.startsWith("/") ? prefix : "/" + prefix;
    collectLeaves(p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p, names);
    Collections.sort(names);
    return names;
  }

  private void collectLeaves(String key, List<String> names)
  {
    List<String> children = _accessor.getChildNames(path(key), AccessOption.PERSISTENT);
    if (children == null)
    {
      return;
    }
    if (children.isEmpty())
    {
      names.add(key);
    }
    for (String child : children)
    {
      collectLeaves((key.equals("/") ? "" : key) + "/" + child, names);
    }
  }

  @Override
  public void updatePropertyUntilSucceed(String key, DataUpdater<T> updater) throws PropertyStoreException
  {
    try
    {
      _accessor.update(path(key), updater, AccessOption.PERSISTENT);
    }
    catch (ZkMarshallingError e)
    {
      throw new PropertyStoreException("cannot update " + key, e);
    }
  }

  @Override
  public boolean compareAndSet(String key, T expected, T update, Comparator<T> comparator, boolean createIfAbsent)
  {
    String path = path(key);
    Stat stat = new Stat();
    T current = _accessor.get(path, stat, AccessOption.PERSISTENT);
    if (current == null)
    {
      return createIfAbsent && _accessor.create(path, update, AccessOption.PERSISTENT);
    }
    if (comparator.compare(current, expected) != 0)
    {
      return false;
    }
    return _accessor.set(path, update, stat.getVersion(), AccessOption.PERSISTENT);
  }

  @Override
  public boolean exists(String key)
  {
    return _accessor.exists(path(key), AccessOption.PERSISTENT);
  }

  @Override
  public void stop()
  {
    _zkClient.close();
  }
}
