/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager.file;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.ClusterStore;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

/**
 * The cluster in a file property store (static mode: every member runs in one JVM). There are no
 * sessions to lose, so "ephemeral" nodes are removed at close; watches poll the store.
 */
public class FileClusterStore implements ClusterStore
{
  private static final Logger LOG = Logger.getLogger(FileClusterStore.class);
  private static final long POLL_INTERVAL_MS = 100;

  private static class Watch
  {
    final String _path;
    final boolean _withData;
    final Runnable _callback;
    Map<String, ZNRecord> _last;

    Watch(String path, boolean withData, Runnable callback)
    {
      _path = path;
      _withData = withData;
      _callback = callback;
    }
  }

  private final FilePropertyStore<ZNRecord> _store;
  private final String _sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
  private final List<Watch> _watches = new ArrayList<Watch>();
  private final List<String> _ephemerals = new ArrayList<String>();
  private Thread _poller;
  private volatile boolean _closed = false;

  public FileClusterStore(FilePropertyStore<ZNRecord> store)
  {
    _store = store;
  }

  @Override
  public ZNRecord get(String path)
  {
    try
    {
      return _store.getProperty(path);
    }
    catch (Exception e)
    {
      LOG.error("Cannot read " + path, e);
      return null;
    }
  }

  @Override
  public void set(String path, ZNRecord record)
  {
    _store.setProperty(path, record);
  }

  @Override
  public void update(String path, DataUpdater<ZNRecord> updater)
  {
    try
    {
      _store.updatePropertyUntilSucceed(path, updater);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot update " + path, e);
    }
  }

  @Override
  public boolean remove(String path)
  {
    boolean existed = _store.getChildNames(path) != null;
    _store.removeProperty(path);
    return existed;
  }

  @Override
  public List<String> getChildNames(String path)
  {
    List<String> children = _store.getChildNames(path);
    return children == null ? new ArrayList<String>() : children;
  }

  @Override
  public synchronized boolean createEphemeral(String path, ZNRecord record)
  {
    // one JVM owns the store: a node left by an earlier run is taken over
    set(path, record);
    _ephemerals.add(path);
    return true;
  }

  @Override
  public synchronized void watch(String path, boolean withData, Runnable callback)
  {
    Watch watch = new Watch(path, withData, callback);
    watch._last = snapshot(watch);
    _watches.add(watch);
    if (_poller == null)
    {
      _poller = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          poll();
        }
      }, "FileClusterStore-poller");
      _poller.setDaemon(true);
      _poller.start();
    }
  }

  private Map<String, ZNRecord> snapshot(Watch watch)
  {
    Map<String, ZNRecord> snapshot = new TreeMap<String, ZNRecord>();
    for (String child : getChildNames(watch._path))
    {
      snapshot.put(child, watch._withData ? get(watch._path + "/" + child) : null);
    }
    return snapshot;
  }

  private void poll()
  {
    while (!_closed)
    {
      try
      {
        Thread.sleep(POLL_INTERVAL_MS);
        List<Watch> watches;
        synchronized (this)
        {
          watches = new ArrayList<Watch>(_watches);
        }
        for (Watch watch : watches)
        {
          Map<String, ZNRecord> snapshot = snapshot(watch);
          if (!snapshot.equals(watch._last))
          {
            watch._last = snapshot;
            watch._callback.run();
          }
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (RuntimeException e)
      {
        LOG.error("Error in a watch callback", e);
      }
    }
  }

  @Override
  public synchronized void unwatchAll()
  {
    _watches.clear();
  }

  @Override
  public String getSessionId()
  {
    return _sessionId;
  }

  @Override
  public void setNewSessionCallback(Runnable callback)
  {
    // a file store has no sessions to lose
  }

  @Override
  public synchronized void close()
  {
    _closed = true;
    unwatchAll();
    for (String path : _ephemerals)
    {
      _store.removeProperty(path);
    }
    _ephemerals.clear();
  }
}
