// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store.file;

import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertySerializer;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

/** The helix property store on a directory (static mode). */
public class FileHelixPropertyStore<T> extends ZkHelixPropertyStore<T>
{
  public FileHelixPropertyStore(PropertySerializer<T> serializer, String rootDir, PropertyJsonComparator<T> comparator)
  {
    this(new FilePropertyStore<T>(serializer, rootDir, comparator));
  }

  public FileHelixPropertyStore(FilePropertyStore<T> store)
  {
    super(new FileBaseDataAccessor<T>(store), "");
  }
}
