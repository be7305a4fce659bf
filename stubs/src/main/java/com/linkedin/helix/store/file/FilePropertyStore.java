// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import com.linkedin.helix.HelixException;
import com.linkedin.helix.store.HelixPropertyListener;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.PropertyStat;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;

/**
 * A property store on a directory: key "/a/b/c.json" is the file &lt;root&gt;/a/b/c.json holding the
 * serialized value; a key with children is a directory. Writers in this JVM are serialized by one lock
 * and subscribers hear about every change below their path (on a notification thread).
 */
public class FilePropertyStore<T> implements PropertyStore<T>
{
  private static final Logger LOG = Logger.getLogger(FilePropertyStore.class);

  /** one lock for every file store of the JVM: stores on the same directory share state */
  private static final Object LOCK = new Object();
  /** write counts per absolute file path, the version of a value */
  private static final Map<String, Integer> VERSIONS = new HashMap<String, Integer>();
  private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<Subscription>();
  private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "FilePropertyStore-notifier");
      t.setDaemon(true);
      return t;
    }
  });

  private final PropertySerializer<T> _serializer;
  private final File _root;

  /** the comparator is not needed: compareAndSet is given one */
  public FilePropertyStore(PropertySerializer<T> serializer, String rootDir, PropertyJsonComparator<T> comparator)
  {
    _serializer = serializer;
    _root = new File(rootDir).getAbsoluteFile();
    _root.mkdirs();
  }

  public String getRootDir()
  {
    return _root.getPath();
  }

  private static String normalize(String key)
  {
    String k = key.startsWith("/") ? key : "/" + key;
    return k.length() > 1 && k.endsWith("/") ? k.substring(0, k.length() - 1) : k;
  }

  private File file(String key)
  {
    return new File(_root, normalize(key));
  }

  /** the key of a file below the root */
  private String keyOf(File f)
  {
    String rel = f.getAbsolutePath().substring(_root.getPath().length()).replace(File.separatorChar, '/');
    return rel.isEmpty() ? "/" : rel;
  }

  @Override
  public void setProperty(String key, T value)
  {
    try
    {
      setProperty(key, value, _serializer.serialize(value));
    }
    catch (PropertyStoreException e)
    {
      throw new HelixException(e);
    }
  }

  private void setProperty(String key, T value, byte[] bytes)
  {
    File f = file(key);
    boolean created;
    synchronized (LOCK)
    {
      created = !f.exists();
      try
      {
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        FileUtils.writeByteArrayToFile(tmp, bytes == null ? new byte[0] : bytes);
        if (!tmp.renameTo(f))
        {
          FileUtils.deleteQuietly(f);
          if (!tmp.renameTo(f))
          {
            throw new IOException("cannot rename " + tmp + " to " + f);
          }
        }
      }
      catch (IOException e)
      {
        throw new HelixException("cannot write " + f, e);
      }
      // The version is a write count kept in memory for this JVM. The first write of a key makes
      // it 1, a file written before the JVM started reads as 0, and removing a key does not reset
      // it. A ZooKeeper node, by contrast, starts at version 0 on create and keeps its version
      // across client restarts.
      Integer v = VERSIONS.get(f.getPath());
      VERSIONS.put(f.getPath(), v == null ? 1 : v + 1);
    }
    fire(f, created ? Change.CREATE : Change.CHANGE);
  }

  /** creates the key (as a directory when the value is null); false if it exists */
  public boolean create(String key, T value)
  {
    File f = file(key);
    synchronized (LOCK)
    {
      if (f.exists())
      {
        return false;
      }
      if (value != null)
      {
        setProperty(key, value);
        return true;
      }
      f.mkdirs();
    }
    fire(f, Change.CREATE);
    return true;
  }

  @Override
  public T getProperty(String key) throws PropertyStoreException
  {
    return read(key, null);
  }

  @Override
  public T getProperty(String key, PropertyStat propertyStat)
  {
    try
    {
      return read(key, propertyStat);
    }
    catch (PropertyStoreException e)
    {
      throw new HelixException(e);
    }
  }

  private T read(String key, PropertyStat stat) throws PropertyStoreException
  {
    File f = file(key);
    byte[] bytes;
    synchronized (LOCK)
    {
      if (!f.isFile())
      {
        return null;
      }
      try
      {
        bytes = FileUtils.readFileToByteArray(f);
      }
      catch (IOException e)
      {
        throw new PropertyStoreException("cannot read " + f, e);
      }
      if (stat != null)
      {
        Integer v = VERSIONS.get(f.getPath());
        stat.setLastModifiedTime(f.lastModified());
        stat.setVersion(v == null ? 0 : v);
      }
    }
    return _serializer.deserialize(bytes);
  }

  @Override
  public void removeProperty(String key)
  {
    File f = file(key);
    synchronized (LOCK)
    {
      if (!f.exists())
      {
        return;
      }
      FileUtils.deleteQuietly(f);
    }
    fire(f, Change.DELETE);
  }

  @Override
  public List<String> getPropertyNames(String prefix)
  {
    List<String> names = new ArrayList<String>();
    synchronized (LOCK)
    {
      collectLeaves(file(prefix), names);
    }
    Collections.sort(names);
    return names;
  }

  private void collectLeaves(File f, List<String> names)
  {
    if (f.isFile())
    {
      if (!(f.getName().startsWith(".") && f.getName().endsWith(".tmp")))
      {
        names.add(keyOf(f));
      }
    }
    else if (f.isDirectory())
    {
      for (File child : f.listFiles())
      {
        collectLeaves(child, names);
      }
    }
  }

  /** the names of the key's children: empty for a value, null when missing */
  public List<String> getChildNames(String key)
  {
    File f = file(key);
    synchronized (LOCK)
    {
      if (!f.exists())
      {
        return null;
      }
      String[] names = f.isDirectory() ? f.list() : new String[0];
      List<String> list = new ArrayList<String>();
      for (String name : names)
      {
        if (!(name.startsWith(".") && name.endsWith(".tmp")))
        {
          list.add(name);
        }
      }
      Collections.sort(list);
      return list;
    }
  }

  @Override
  public void updatePropertyUntilSucceed(String key, DataUpdater<T> updater) throws PropertyStoreException
  {
    synchronized (LOCK)
    {
      // The updater runs exactly once, under the shared lock, and its result is written with no
      // retry. A ZooKeeper-backed store retries instead when another writer changed the node's
      // version in between.
      T value = updater.update(getProperty(key));
      setProperty(key, value, _serializer.serialize(value));
    }
  }

  /** sets the value only if its version is still the expected one (-1: any) */
  public boolean setProperty(String key, T value, int expectedVersion)
  {
    synchronized (LOCK)
    {
      if (expectedVersion >= 0)
      {
        PropertyStat stat = new PropertyStat();
        if (getProperty(key, stat) == null || stat.getVersion() != expectedVersion)
        {
          return false;
        }
      }
      setProperty(key, value);
      return true;
    }
  }

  @Override
  public boolean compareAndSet(String key, T expected, T update, Comparator<T> comparator, boolean createIfAbsent)
  {
    synchronized (LOCK)
    {
      T current = getProperty(key, (PropertyStat) null);
      if (current == null ? !createIfAbsent : comparator.compare(current, expected) != 0)
      {
        return false;
      }
      setProperty(key, update);
      return true;
    }
  }

  @Override
  public boolean exists(String key)
  {
    return file(key).exists();
  }

  /** hear about create, change and delete of the key and everything below it (keys of this store) */
  public void subscribe(String key, HelixPropertyListener listener)
  {
    // Only writes made through a FilePropertyStore in this JVM are reported, on one shared daemon
    // thread. Changes made to the directory by another process or by hand are never heard, unlike
    // ZooKeeper watches, which fire for any client's write.
    SUBSCRIPTIONS.add(new Subscription(this, file(key).getPath(), listener));
  }

  public void unsubscribe(String key, HelixPropertyListener listener)
  {
    String path = file(key).getPath();
    for (Subscription s : SUBSCRIPTIONS)
    {
      if (s._listener == listener && s._path.equals(path))
      {
        SUBSCRIPTIONS.remove(s);
      }
    }
  }

  @Override
  public void stop()
  {
    for (Subscription s : SUBSCRIPTIONS)
    {
      if (s._store == this)
      {
        SUBSCRIPTIONS.remove(s);
      }
    }
  }

  private enum Change
  {
    CREATE, CHANGE, DELETE
  }

  private static void fire(final File f, final Change change)
  {
    final String path = f.getPath();
    for (final Subscription s : SUBSCRIPTIONS)
    {
      if (path.equals(s._path) || path.startsWith(s._path + File.separator))
      {
        NOTIFIER.execute(new Runnable()
        {
          @Override
          public void run()
          {
            String key = s._store.keyOf(f);
            try
            {
              switch (change)
              {
              case CREATE:
                s._listener.onDataCreate(key);
                break;
              case CHANGE:
                s._listener.onDataChange(key);
                break;
              default:
                s._listener.onDataDelete(key);
              }
            }
            catch (Exception e)
            {
              LOG.error("listener failed on " + change + " of " + key, e);
            }
          }
        });
      }
    }
  }

  private static class Subscription
  {
    final FilePropertyStore<?> _store;
    final String _path;
    final HelixPropertyListener _listener;

    Subscription(FilePropertyStore<?> store, String path, HelixPropertyListener listener)
    {
      _store = store;
      _path = path;
      _listener = listener;
    }
  }

  @Override
  public String toString()
  {
    return "FilePropertyStore(" + _root + ")";
  }
}
