/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager.zk;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.ClusterStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.I0Itec.zkclient.DataUpdater;
import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.exception.ZkBadVersionException;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.log4j.Logger;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.data.Stat;

/**
 * The cluster in a ZooKeeper ensemble: records are ZNRecordSerializer JSON in znodes, watches are
 * ZooKeeper's.
 */
public class ZkClusterStore implements ClusterStore
{
  private static final Logger LOG = Logger.getLogger(ZkClusterStore.class);

  private final ZkClient _zkClient;
  private final List<IZkChildListener> _childListeners = new ArrayList<IZkChildListener>();
  private final List<String> _watchedPaths = new ArrayList<String>();
  private final Set<String> _dataWatched = new HashSet<String>();
  private final List<IZkDataListener> _dataListeners = new ArrayList<IZkDataListener>();
  private final List<String> _dataPaths = new ArrayList<String>();
  private volatile Runnable _newSessionCallback;

  public ZkClusterStore(String zkAddress)
  {
    _zkClient = new ZkClient(zkAddress, ZkClient.DEFAULT_SESSION_TIMEOUT, ZkClient.DEFAULT_CONNECTION_TIMEOUT,
                             new ZNRecordSerializer());
    _zkClient.subscribeStateChanges(new IZkStateListener()
    {
      @Override
      public void handleStateChanged(KeeperState state)
      {
        LOG.info("ZooKeeper state " + state);
      }

      @Override
      public void handleNewSession()
      {
        LOG.info("New ZooKeeper session " + getSessionId());
        Runnable callback = _newSessionCallback;
        if (callback != null)
        {
          callback.run();
        }
      }

      @Override
      public void handleSessionEstablishmentError(Throwable error)
      {
        LOG.error("Could not establish a ZooKeeper session", error);
      }
    });
  }

  public ZkClient getZkClient()
  {
    return _zkClient;
  }

  @Override
  public ZNRecord get(String path)
  {
    try
    {
      return _zkClient.readData(path, true);
    }
    catch (ZkNoNodeException e)
    {
      return null;
    }
  }

  @Override
  public void set(String path, ZNRecord record)
  {
    if (!_zkClient.exists(path))
    {
      try
      {
        createWithParents(path, record);
        return;
      }
      catch (ZkNodeExistsException e)
      {
        // written meanwhile; overwrite below
      }
    }
    _zkClient.writeData(path, record);
  }

  private void createWithParents(String path, ZNRecord record)
  {
    String parent = path.substring(0, path.lastIndexOf('/'));
    if (parent.length() > 0 && !_zkClient.exists(parent))
    {
      _zkClient.createPersistent(parent, true);
    }
    _zkClient.createPersistent(path, record);
  }

  @Override
  public void update(String path, DataUpdater<ZNRecord> updater)
  {
    while (true)
    {
      Stat stat = new Stat();
      ZNRecord current;
      try
      {
        current = _zkClient.readData(path, stat);
      }
      catch (ZkNoNodeException e)
      {
        current = null;
      }
      ZNRecord updated = updater.update(current);
      try
      {
        if (current == null)
        {
          createWithParents(path, updated);
        }
        else
        {
          _zkClient.writeData(path, updated, stat.getVersion());
        }
        return;
      }
      catch (ZkNodeExistsException e)
      {
        // someone created it first: retry
      }
      catch (ZkBadVersionException e)
      {
        // someone changed it first: retry
      }
      catch (ZkNoNodeException e)
      {
        // removed meanwhile: retry
      }
    }
  }

  @Override
  public boolean remove(String path)
  {
    return _zkClient.deleteRecursive(path);
  }

  @Override
  public List<String> getChildNames(String path)
  {
    try
    {
      return _zkClient.getChildren(path);
    }
    catch (ZkNoNodeException e)
    {
      return new ArrayList<String>();
    }
  }

  @Override
  public boolean createEphemeral(String path, ZNRecord record)
  {
    String parent = path.substring(0, path.lastIndexOf('/'));
    if (!_zkClient.exists(parent))
    {
      _zkClient.createPersistent(parent, true);
    }
    try
    {
      _zkClient.createEphemeral(path, record);
      return true;
    }
    catch (ZkNodeExistsException e)
    {
      return false;
    }
  }

  @Override
  public synchronized void watch(final String path, final boolean withData, final Runnable callback)
  {
    IZkChildListener childListener = new IZkChildListener()
    {
      @Override
      public void handleChildChange(String parentPath, List<String> children)
      {
        if (withData)
        {
          watchData(path, children, callback);
        }
        callback.run();
      }
    };
    _childListeners.add(childListener);
    _watchedPaths.add(path);
    List<String> children = _zkClient.subscribeChildChanges(path, childListener);
    if (withData)
    {
      watchData(path, children, callback);
    }
  }

  private synchronized void watchData(String parentPath, List<String> children, final Runnable callback)
  {
    if (children == null)
    {
      return;
    }
    for (String child : children)
    {
      String childPath = parentPath + "/" + child;
      if (_dataWatched.add(childPath + " " + System.identityHashCode(callback)))
      {
        IZkDataListener dataListener = new IZkDataListener()
        {
          @Override
          public void handleDataChange(String dataPath, Object data)
          {
            callback.run();
          }

          @Override
          public void handleDataDeleted(String dataPath)
          {
            // the parent's child listener tells
          }
        };
        _dataListeners.add(dataListener);
        _dataPaths.add(childPath);
        _zkClient.subscribeDataChanges(childPath, dataListener);
      }
    }
  }

  @Override
  public synchronized void unwatchAll()
  {
    for (int i = 0; i < _childListeners.size(); i++)
    {
      _zkClient.unsubscribeChildChanges(_watchedPaths.get(i), _childListeners.get(i));
    }
    for (int i = 0; i < _dataListeners.size(); i++)
    {
      _zkClient.unsubscribeDataChanges(_dataPaths.get(i), _dataListeners.get(i));
    }
    _childListeners.clear();
    _watchedPaths.clear();
    _dataListeners.clear();
    _dataPaths.clear();
    _dataWatched.clear();
  }

  @Override
  public String getSessionId()
  {
    return _zkClient.getSessionId();
  }

  @Override
  public void setNewSessionCallback(Runnable callback)
  {
    _newSessionCallback = callback;
  }

  @Override
  public void close()
  {
    unwatchAll();
    _zkClient.close();
  }
}
