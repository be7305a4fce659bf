// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.manager.zk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.DataUpdater;
import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.exception.ZkBadVersionException;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.store.HelixPropertyListener;

/** The data layer on ZooKeeper, through a {@link ZkClient} (whose serializer turns T into bytes). */
public class ZkBaseDataAccessor<T> implements BaseDataAccessor<T>
{
  private static final Logger LOG = Logger.getLogger(ZkBaseDataAccessor.class);

  private final ZkClient _zkClient;
  private final Map<String, SubtreeWatch> _watches = new HashMap<String, SubtreeWatch>();

  public ZkBaseDataAccessor(ZkClient zkClient)
  {
    _zkClient = zkClient;
  }

  public ZkClient getZkClient()
  {
    return _zkClient;
  }

  private static String parentOf(String path)
  {
    int idx = path.lastIndexOf('/');
    return idx <= 0 ? null : path.substring(0, idx);
  }

  private void createParents(String path)
  {
    String parent = parentOf(path);
    if (parent != null && !_zkClient.exists(parent))
    {
      _zkClient.createPersistent(parent, true);
    }
  }

  @Override
  public boolean create(String path, T record, int options)
  {
    CreateMode mode = AccessOption.getMode(options);
    try
    {
      createParents(path);
      _zkClient.create(path, record, mode);
      return true;
    }
    catch (ZkNodeExistsException e)
    {
      return false;
    }
  }

  @Override
  public boolean set(String path, T record, int options)
  {
    while (true)
    {
      try
      {
        _zkClient.writeData(path, record);
        return true;
      }
      catch (ZkNoNodeException e)
      {
        if (create(path, record, options))
        {
          return true;
        }
      }
    }
  }

  @Override
  public boolean set(String path, T record, int expectedVersion, int options)
  {
    if (expectedVersion < 0)
    {
      return set(path, record, options);
    }
    try
    {
      _zkClient.writeData(path, record, expectedVersion);
      return true;
    }
    catch (ZkBadVersionException e)
    {
      return false;
    }
    catch (ZkNoNodeException e)
    {
      return false;
    }
  }

  @Override
  public boolean update(String path, DataUpdater<T> updater, int options)
  {
    while (true)
    {
      Stat stat = new Stat();
      T current;
      try
      {
        current = _zkClient.<T> readData(path, stat);
      }
      catch (ZkNoNodeException e)
      {
        if (create(path, updater.update(null), options))
        {
          return true;
        }
        continue;
      }
      try
      {
        _zkClient.writeData(path, updater.update(current), stat.getVersion());
        return true;
      }
      catch (ZkBadVersionException e)
      {
        LOG.debug("retrying update of " + path);
      }
      catch (ZkNoNodeException e)
      {
        LOG.debug("retrying update of removed " + path);
      }
    }
  }

  @Override
  public T get(String path, Stat stat, int options)
  {
    try
    {
      return _zkClient.<T> readData(path, stat);
    }
    catch (ZkNoNodeException e)
    {
      // The options are ignored here, so a missing node always gives null; Helix instead throws
      // when AccessOption.THROW_EXCEPTION_IFNOTEXIST is set.
      return null;
    }
  }

  @Override
  public boolean remove(String path, int options)
  {
    if (!_zkClient.exists(path))
    {
      return false;
    }
    return _zkClient.deleteRecursive(path);
  }

  @Override
  public boolean exists(String path, int options)
  {
    return _zkClient.exists(path);
  }

  @Override
  public List<String> getChildNames(String parentPath, int options)
  {
    try
    {
      List<String> names = _zkClient.getChildren(parentPath);
      Collections.sort(names);
      return names;
    }
    catch (ZkNoNodeException e)
    {
      return null;
    }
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
  public synchronized void subscribe(String path, HelixPropertyListener listener)
  {
    String key = path + "|" + System.identityHashCode(listener);
    if (!_watches.containsKey(key))
    {
      SubtreeWatch watch = new SubtreeWatch(path, listener);
      _watches.put(key, watch);
      watch.watch(path, false);
    }
  }

  @Override
  public synchronized void unsubscribe(String path, HelixPropertyListener listener)
  {
    SubtreeWatch watch = _watches.remove(path + "|" + System.identityHashCode(listener));
    if (watch != null)
    {
      watch.stop();
    }
  }

  /** Data and child watches on every node of a subtree, reported to one listener. */
  private class SubtreeWatch implements IZkDataListener, IZkChildListener
  {
    private final String _root;
    private final HelixPropertyListener _listener;
    private final Set<String> _known = new HashSet<String>();

    SubtreeWatch(String root, HelixPropertyListener listener)
    {
      _root = root;
      _listener = listener;
    }

    synchronized void watch(String path, boolean report)
    {
      if (!_known.add(path))
      {
        return;
      }
      _zkClient.subscribeDataChanges(path, this);
      List<String> children = _zkClient.subscribeChildChanges(path, this);
      if (report)
      {
        _listener.onDataCreate(path);
      }
      if (children != null)
      {
        for (String child : children)
        {
          watch(path + "/" + child, report);
        }
      }
    }

    synchronized void stop()
    {
      for (String path : _known)
      {
        _zkClient.unsubscribeDataChanges(path, this);
        _zkClient.unsubscribeChildChanges(path, this);
      }
      _known.clear();
    }

    @Override
    public synchronized void handleChildChange(String parentPath, List<String> currentChildren)
    {
      if (currentChildren == null)
      {
        return;
      }
      for (String child : currentChildren)
      {
        watch(parentPath + "/" + child, true);
      }
    }

    @Override
    public void handleDataChange(String dataPath, Object data)
    {
      _listener.onDataChange(dataPath);
    }

    @Override
    public synchronized void handleDataDeleted(String dataPath)
    {
      // the root stays watched so that a new root is seen
      if (!dataPath.equals(_root) && _known.remove(dataPath))
      {
        _zkClient.unsubscribeDataChanges(dataPath, this);
        _zkClient.unsubscribeChildChanges(dataPath, this);
      }
      _listener.onDataDelete(dataPath);
    }
  }
}
