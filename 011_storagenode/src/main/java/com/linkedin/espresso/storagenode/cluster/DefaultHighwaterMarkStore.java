package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.I0Itec.zkclient.DataUpdater;

/**
 * Keeps high-water mark entries in records of a {@link HighwaterMarkBackingStore}. In a record, the
 * list field named after a partition holds the ids of its entries, newest first, and each entry is
 * the map field of its id. At most {@link #getMaxEntries()} entries are kept per partition.
 */
public abstract class DefaultHighwaterMarkStore
{
  protected final HighwaterMarkBackingStore<ZNRecord> _backingStore;

  public DefaultHighwaterMarkStore(HighwaterMarkBackingStore<ZNRecord> backingStore)
  {
    _backingStore = backingStore;
  }

  protected void write(final String path, final HighwaterMarkEntry entry) throws Exception
  {
    _backingStore.put(path, new DataUpdater<ZNRecord>()
    {
      @Override
      public ZNRecord update(ZNRecord currentData)
      {
        return addEntry(path, currentData, entry);
      }
    });
  }

  /**
   * @return a copy of the record (a new one named path when null) with the entry added first
   */
  protected ZNRecord addEntry(String path, ZNRecord record, HighwaterMarkEntry entry)
  {
    ZNRecord updated = (record == null) ? new ZNRecord(path) : new ZNRecord(record);
    String partition = entry.getPartition().toString();
    List<String> ids = updated.getListField(partition);
    ids = (ids == null) ? new ArrayList<String>() : new ArrayList<String>(ids);
    String id = UUID.randomUUID().toString();
    ids.add(0, id);
    updated.setMapField(id, new TreeMap<String, String>(entry.getMap()));
    while (ids.size() > getMaxEntries())
    {
      updated.getMapFields().remove(ids.remove(ids.size() - 1));
    }
    updated.setListField(partition, ids);
    return updated;
  }

  protected abstract int getMaxEntries();

  protected abstract Iterator<? extends HighwaterMarkEntry> getEntriesIterator(ZNRecord property, Partition partition);

  /**
   * Walks the entry maps of one partition in a record, newest first; none when the record is null.
   */
  public static class EntriesIterator implements Iterator<Map<String, String>>
  {
    private final ZNRecord _record;
    private final Iterator<String> _ids;

    public EntriesIterator(ZNRecord record, Partition partition)
    {
      _record = record;
      List<String> ids = (record == null) ? null : record.getListField(partition.toString());
      _ids = (ids == null) ? Collections.<String>emptyList().iterator() : ids.iterator();
    }

    @Override
    public boolean hasNext()
    {
      return _ids.hasNext();
    }

    @Override
    public Map<String, String> next()
    {
      return _record.getMapField(_ids.next());
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
