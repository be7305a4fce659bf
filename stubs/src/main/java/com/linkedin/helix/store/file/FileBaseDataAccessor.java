// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store.file;

import java.util.ArrayList;
import java.util.List;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.zookeeper.data.Stat;

import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.store.HelixPropertyListener;
import com.linkedin.helix.store.PropertyStat;
import com.linkedin.helix.store.PropertyStoreException;

/**
 * The data layer on a directory (static mode), through a {@link FilePropertyStore}; paths are keys of
 * the store. Ephemeral nodes are plain files here.
 */
public class FileBaseDataAccessor<T> implements BaseDataAccessor<T>
{
  private final FilePropertyStore<T> _store;

  public FileBaseDataAccessor(FilePropertyStore<T> store)
  {
    _store = store;
  }

  public FilePropertyStore<T> getStore()
  {
    return _store;
  }

  @Override
  public boolean create(String path, T record, int options)
  {
    return _store.create(path, record);
  }

  @Override
  public boolean set(String path, T record, int options)
  {
    if (record == null)
    {
      _store.create(path, null);
    }
    else
    {
      _store.setProperty(path, record);
    }
    return true;
  }

  @Override
  public boolean set(String path, T record, int expectedVersion, int options)
  {
    return _store.setProperty(path, record, expectedVersion);
  }

  @Override
  public boolean update(String path, DataUpdater<T> updater, int options)
  {
    try
    {
      _store.updatePropertyUntilSucceed(path, updater);
      return true;
    }
    catch (PropertyStoreException e)
    {
      return false;
    }
  }

  @Override
  public T get(String path, Stat stat, int options)
  {
    PropertyStat propertyStat = new PropertyStat();
    T value = _store.getProperty(path, propertyStat);
    if (stat != null && value != null)
    {
      // Only the modification time and version are copied into the Stat, so its other fields
      // (creation time, data length, ephemeral owner and so on) keep their defaults, whereas a
      // ZooKeeper read fills them all.
      stat.setMtime(propertyStat.getLastModifiedTime());
      stat.setVersion(propertyStat.getVersion());
    }
    return value;
  }

  @Override
  public boolean remove(String path, int options)
  {
    if (!_store.exists(path))
    {
      return false;
    }
    _store.removeProperty(path);
    return true;
  }

  @Override
  public boolean exists(String path, int options)
  {
    return _store.exists(path);
  }

  @Override
  public List<String> getChildNames(String parentPath, int options)
  {
    return _store.getChildNames(parentPath);
  }

  @Override
  public List<T> getChildren(String parentPath, int options)
  {
    List<T> values = new ArrayList<T>();
    List<String> names = getChildNames(parentPath, options);
    if (names != null)
    {
      for (String name : names)
      {
        T value = get(parentPath + "/" + name, null, options);
        if (value != null)
        {
          values.add(value);
        }
      }
    }
    return values;
  }

  @Override
  public void subscribe(String path, HelixPropertyListener listener)
  {
    _store.subscribe(path, listener);
  }

  @Override
  public void unsubscribe(String path, HelixPropertyListener listener)
  {
    _store.unsubscribe(path, listener);
  }
}
