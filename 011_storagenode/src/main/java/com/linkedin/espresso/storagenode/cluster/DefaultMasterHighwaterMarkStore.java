/*
 * Keeps each partition's master high-water mark history in its own record at
 * <basePath>/<db>/<bucket>, using the base class's newest-first id list, capped at 100 entries.
 * Reads go getProperty, then EntriesIterator, and each raw map is wrapped as a
 * MasterHighwaterMarkEntry; getLatestEntry takes the first. Writers call prepareNewEntry and then
 * write, passing the record they read earlier. The updater throws instead of appending if the
 * stored record has changed since that read, so a writer cannot add an entry on top of history it
 * never saw.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.ZNRecordBucketizer;

import java.util.Iterator;

import org.I0Itec.zkclient.DataUpdater;

/**
 * The master high-water marks of each partition, in the record &lt;basePath&gt;/&lt;db&gt;/&lt;bucket&gt;.
 */
public class DefaultMasterHighwaterMarkStore extends DefaultHighwaterMarkStore
    implements MasterHighwaterMarkStore
{
  /**
   * Once a partition holds more than this many ids, addEntry drops the oldest ids together with
   * their map fields.
   */
  public static final int MAX_MASTER_HWM_ENTRIES = 100;
  private final String _basePath;
  private final ZNRecordBucketizer _bucketizer;

  public DefaultMasterHighwaterMarkStore(HighwaterMarkBackingStore<ZNRecord> backingStore, String basePath)
  {
    super(backingStore);
    _basePath = basePath;
    _bucketizer = new ZNRecordBucketizer(1); // each bucket will contain 1 partition
  }

  @Override
  public MasterHighwaterMarkEntry prepareNewEntry(Partition partition,
                                                  EspressoSCN prevGenerationEnd,
                                                  EspressoSCN newGenerationStart,
                                                  String prevMaster,
                                                  String master,
                                                  String sessionID)
  {
    // The timestamp is taken when the entry is prepared, not when it is written.
    return new MasterHighwaterMarkEntry(partition, prevGenerationEnd, newGenerationStart, prevMaster, master,
                                        sessionID, System.currentTimeMillis());
  }

  @Override
  public void write(final ZNRecord currentRecord, final MasterHighwaterMarkEntry entry) throws Exception
  {
    // The path comes from the entry's partition, so currentRecord must be the record read through
    // getProperty for that same partition.
    final String path = getPath(entry.getPartition());
    _backingStore.put(path, new DataUpdater<ZNRecord>()
    {
      @Override
      public ZNRecord update(ZNRecord currentData)
      {
        // This is a compare-and-set check. If both are null (the first write for a partition), it
        // passes. If the reader saw null but a record now exists, or the two records differ, it
        // throws. For example, if another master appended after our read, currentData no longer
        // equals currentRecord and nothing is added.
        if ((currentData == null) ? (currentRecord != null) : !currentData.equals(currentRecord))
        {
          throw new IllegalStateException("High-water mark record " + path
              + " changed since it was read; not writing " + entry);
        }
        // addEntry builds a new record from currentData, so the stored value is only replaced
        // through the updater's result.
        return addEntry(path, currentData, entry);
      }
    });
  }

  @Override
  protected int getMaxEntries()
  {
    return MAX_MASTER_HWM_ENTRIES;
  }

  @Override
  public MasterHighwaterMarkEntry getLatestEntry(Partition partition) throws Exception
  {
    Iterator<MasterHighwaterMarkEntry> iterator = getEntriesIterator(partition);
    if (iterator.hasNext())
    {
      // The newest entry comes first because addEntry inserts each new id at index 0.
      return iterator.next();
    }
    return null;
  }

  public String getLatestMaster(Partition partition) throws Exception
  {
    MasterHighwaterMarkEntry entry = getLatestEntry(partition);
    return (entry != null) ? entry.getMaster() : null;
  }

  @Override
  public Iterator<MasterHighwaterMarkEntry> getEntriesIterator(Partition partition) throws Exception
  {
    return getEntriesIterator(getProperty(partition), partition);
  }

  @Override
  protected Iterator<MasterHighwaterMarkEntry> getEntriesIterator(ZNRecord property, Partition partition)
  {
    final DefaultHighwaterMarkStore.EntriesIterator iterator = new DefaultHighwaterMarkStore.EntriesIterator(property,
                                                                                                          partition);
    return new Iterator<MasterHighwaterMarkEntry>()
    {
      @Override
      public boolean hasNext()
      {
        return iterator.hasNext();
      }

      @Override
      public MasterHighwaterMarkEntry next()
      {
        // Each call wraps a fresh copy of the stored map, so changes to the returned entry do not
        // reach the record.
        return new MasterHighwaterMarkEntry(iterator.next());
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * @return the partition's record, null when none was written
   */
  public ZNRecord getProperty(Partition partition) throws Exception
  {
    return _backingStore.get(getPath(partition));
  }

  public String getPath(Partition partition)
  {
    String bucketName = _bucketizer.getBucketName(partition.toString());
    // With one partition per bucket, every partition of a database gets its own record under
    // <basePath>/<db>.
    return String.format("%s/%s/%s", _basePath, partition.getDbName(), bucketName);
  }
}
