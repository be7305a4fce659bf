// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store.zk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.DataUpdater;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.zookeeper.data.Stat;

import com.linkedin.helix.BaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.HelixPropertyListener;
import com.linkedin.helix.store.HelixPropertyStore;

/**
 * The helix property store: the subtree below a root (chroot) of the data layer, with root-relative paths
 * (a missing leading "/" is added).
 */
public class ZkHelixPropertyStore<T> implements HelixPropertyStore<T>
{
  private final BaseDataAccessor<T> _accessor;
  private final String _root;
  private final ZkClient _ownClient;
  private final Map<HelixPropertyListener, HelixPropertyListener> _listeners =
      new HashMap<HelixPropertyListener, HelixPropertyListener>();

  public ZkHelixPropertyStore(String zkAddress, ZkSerializer serializer, String chrootPath)
  {
    this(zkAddress, serializer, chrootPath, null);
  }

  public ZkHelixPropertyStore(String zkAddress, ZkSerializer serializer, String chrootPath, List<String> subscribedPaths)
  {
    // In this stub subscribedPaths is dropped and nothing is cached, so every read goes to the
    // data layer; the library's store caches the data under those paths.
    this(new ZkClient(zkAddress, ZkClient.DEFAULT_SESSION_TIMEOUT, ZkClient.DEFAULT_CONNECTION_TIMEOUT, serializer),
         chrootPath);
  }

  private ZkHelixPropertyStore(ZkClient client, String chrootPath)
  {
    _accessor = new ZkBaseDataAccessor<T>(client);
    _root = trim(chrootPath);
    _ownClient = client;
  }

  /** subscribedPaths (paths to cache) is not needed: every read goes to the data layer */
  public ZkHelixPropertyStore(ZkBaseDataAccessor<T> accessor, String chrootPath, List<String> subscribedPaths)
  {
    this((BaseDataAccessor<T>) accessor, chrootPath);
  }

  protected ZkHelixPropertyStore(BaseDataAccessor<T> accessor, String chrootPath)
  {
    _accessor = accessor;
    _root = trim(chrootPath);
    _ownClient = null;
  }

  private static String trim(String root)
  {
    String r = root == null ? "" : root;
    if (!r.isEmpty() && !r.startsWith("/"))
    {
      r = "/" + r;
    }
    return r.endsWith("/") ? r.substring(0, r.length() - 1) : r;
  }

  private String path(String path)
  {
    if (path == null || path.isEmpty() || path.equals("/"))
    {
      return _root.isEmpty() ? "/" : _root;
    }
    return _root + (path.startsWith("/") ? path : "/" + path);
  }

  private String relative(String absolutePath)
  {
    String rel = absolutePath.startsWith(_root) ? absolutePath.substring(_root.length()) : absolutePath;
    return rel.isEmpty() ? "/" : rel;
  }

  @Override
  public boolean create(String path, T record, int options)
  {
    return _accessor.create(path(path), record, options);
  }

  @Override
  public boolean set(String path, T record, int options)
  {
    return _accessor.set(path(path), record, options);
  }

  @Override
  public boolean update(String path, DataUpdater<T> updater, int options)
  {
    return _accessor.update(path(path), updater, options);
  }

  @Override
  public T get(String path, Stat stat, int options)
  {
    return _accessor.get(path(path), stat, options);
  }

  @Override
  public boolean remove(String path, int options)
  {
    return _accessor.remove(path(path), options);
  }

  @Override
  public boolean exists(String path, int options)
  {
    return _accessor.exists(path(path), options);
  }

  @Override
  public List<String> getChildNames(String path, int options)
  {
    return _accessor.getChildNames(path(path), options);
  }

  @Override
  public synchronized void subscribe(String parentPath, final HelixPropertyListener listener)
  {
    HelixPropertyListener relativeListener = new HelixPropertyListener()
    {
      @Override
      public void onDataChange(String path)
      {
        listener.onDataChange(relative(path));
      }

      @Override
      public void onDataCreate(String path)
      {
        listener.onDataCreate(relative(path));
      }

      @Override
      public void onDataDelete(String path)
      {
        listener.onDataDelete(relative(path));
      }
    };
    _listeners.put(listener, relativeListener);
    _accessor.subscribe(path(parentPath), relativeListener);
  }

  @Override
  public synchronized void unsubscribe(String parentPath, HelixPropertyListener listener)
  {
    HelixPropertyListener relativeListener = _listeners.remove(listener);
    if (relativeListener != null)
    {
      _accessor.unsubscribe(path(parentPath), relativeListener);
    }
  }

  @Override
  public void start()
  {
  }

  @Override
  public void stop()
  {
    if (_ownClient != null)
    {
      _ownClient.close();
    }
  }
}
