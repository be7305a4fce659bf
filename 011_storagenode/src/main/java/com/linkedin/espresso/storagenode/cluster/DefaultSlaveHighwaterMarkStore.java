/*
 * Keeps slave high-water-mark entries per instance and partition in a backing store, reusing the
 * default store's write and entry-reading logic. Each new entry records the partition, SCN,
 * updater, master, master start SCN, session id and a creation timestamp. Paths are
 * basePath/instance, with a bucket name appended when the bucketizer returns one. Reads wrap the
 * base iterator so callers receive SlaveHighwaterMarkEntry objects.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.ZNRecordBucketizer;

import java.util.Iterator;

public class DefaultSlaveHighwaterMarkStore extends DefaultHighwaterMarkStore implements SlaveHighwaterMarkStore {

  /**
   * getMaxEntries returns this value as the cap for this store.
   */
  public static final int MAX_SLAVE_HWM_ENTRIES = 10;
  private final String _basePath;
  private ZNRecordBucketizer _bucketizer;

  public DefaultSlaveHighwaterMarkStore(HighwaterMarkBackingStore<ZNRecord> backingStore, String basePath) {
    super(backingStore);
    _basePath = basePath;
    _bucketizer = new ZNRecordBucketizer(1); // each bucket will contain 1 partition if _bucketizer is needed
  }

  @Override
  public SlaveHighwaterMarkEntry prepareNewEntry(Partition partition,
                                                 EspressoSCN scn,
                                                 String updater,
                                                 String master,
                                                 EspressoSCN masterStartSCN,
                                                 String sessionID) {
    // The timestamp is taken when the entry is prepared, not when it is written.
    return new SlaveHighwaterMarkEntry(partition, scn, updater, master, masterStartSCN, sessionID, System.currentTimeMillis());
  }

  @Override
  public void write(String instanceName, SlaveHighwaterMarkEntry entry) throws Exception {
    // The path comes from the entry's own partition, so a write and a later read for the same
    // instance and partition use the same path.
    super.write(getPath(instanceName, entry.getPartition()), entry);
  }

  @Override
  protected int getMaxEntries() {
    return MAX_SLAVE_HWM_ENTRIES;
  }

  @Override
  public SlaveHighwaterMarkEntry getLatestEntry(String instanceName, Partition partition) throws Exception {
    Iterator<SlaveHighwaterMarkEntry> iterator = getEntriesIterator(instanceName, partition);
    // The latest entry is the first one the iterator yields, which depends on the base iterator's
    // order. A record with no entries gives null.
    if (iterator.hasNext()) {
      return iterator.next();
    }
    return null;
  }

  @Override
  public Iterator<SlaveHighwaterMarkEntry> getEntriesIterator(String instanceName, Partition partition) throws Exception {
    return getEntriesIterator(getProperty(instanceName, partition), partition);
  }

  @Override
  protected Iterator<SlaveHighwaterMarkEntry> getEntriesIterator(ZNRecord property, Partition partition) {
    return new SlaveEntriesIterator(property, partition);
  }

  private ZNRecord getProperty(String instanceName, Partition partition) throws Exception {
    // Reads the whole record at the path. The partition is then passed to the iterator together
    // with that record.
    return _backingStore.get(getPath(instanceName, partition));
  }

  private String getPath(String instanceName, Partition partition) {
    // For example, with basePath "/hwm" and instance "node1", a bucket name b gives "/hwm/node1/b"
    // and a null bucket name gives "/hwm/node1".
    String bucketName = _bucketizer.getBucketName(partition.toString());
    if (bucketName != null) {
      return String.format("%s/%s/%s", _basePath, instanceName, bucketName);
    }
    return String.format("%s/%s", _basePath, instanceName);
  }

  /**
   * Adapts the base entries iterator by converting each base entry into a SlaveHighwaterMarkEntry,
   * and does not support removal.
   */
  private class SlaveEntriesIterator implements Iterator<SlaveHighwaterMarkEntry> {

    private DefaultHighwaterMarkStore.EntriesIterator _iterator;

    public SlaveEntriesIterator(ZNRecord property, Partition partition) {
      _iterator = new DefaultHighwaterMarkStore.EntriesIterator(property, partition);
    }

    @Override
    public boolean hasNext() {
      return _iterator.hasNext();
    }

    @Override
    public SlaveHighwaterMarkEntry next() {
      return new SlaveHighwaterMarkEntry(_iterator.next());
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

}
