/*
 * Turns a raw MySQL binlog event stream into Espresso-level transaction callbacks. onEvents
 * dispatches by event type. Table-map events are remembered per server and table, so later row
 * events can be decoded by a lazily built RowDecoder, and each decoded row is passed on as a
 * write, update or delete. A BEGIN query only records a pending begin, which the first decoded row
 * then announces, and XID events or COMMIT queries close the transaction. With no registered
 * listener, every callback is logged instead of delivered.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;
import com.google.code.or.binlog.impl.event.DeleteRowsEvent;
import com.google.code.or.binlog.impl.event.QueryEvent;
import com.google.code.or.binlog.impl.event.RotateEvent;
import com.google.code.or.binlog.impl.event.TableMapEvent;
import com.google.code.or.binlog.impl.event.UpdateRowsEvent;
import com.google.code.or.binlog.impl.event.WriteRowsEvent;
import com.google.code.or.binlog.impl.event.XidEvent;
import com.google.code.or.common.glossary.Pair;
import com.google.code.or.common.glossary.Row;
import com.google.code.or.common.util.MySQLConstants;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class EspressoDecoder implements BinlogEventListener
{
  public static final Logger LOG = Logger.getLogger(RowDecoder.class);

  /**
   * Latest table-map event per "serverId:tableId" key; row events whose key is absent here are
   * skipped, and the map is emptied when positions go backwards.
   */
  private final Map<String, TableMapEvent> _tableMap = new HashMap<String, TableMapEvent>();
  /**
   * Header position of the previous event, compared in onEvents to detect a restarted stream or a
   * new file.
   */
  private long _lastPosition = 0;
  private RowDecoder _decoder = null;

  private SchemaRetriever _retiever;
  private final List<EspressoBinlogEventListener> _listeners = new ArrayList<EspressoBinlogEventListener>();

  /**
   * Pending begin for the most recent BEGIN query, run by the first row callback and dropped by a
   * commit; only one is held at a time, whatever its server.
   */
  private Runnable _beginRunnable = null;
  /**
   * Binlog file and position of the last announced begin or rotate event; the file name is read
   * back to tag the next transaction.
   */
  private String _binlogFileName;
  private long _binlogPosition;
  /**
   * Server ids whose begin has been announced and whose commit has not been seen yet.
   */
  private final Set<Long> _inTransaction = new TreeSet<Long>();

  public EspressoDecoder(SchemaRetriever retriever)
  {
    _retiever = retriever;
  }

  /**
   * Created on first use from the schema retriever and reused for all later rows.
   */
  protected RowDecoder getRowDecoder()
  {
    if (null == _decoder)
    {
      _decoder = new RowDecoder(_retiever);
    }
    return _decoder;
  }

  /**
   * Joins server and table ids, e.g. server 3 and table 42 give "3:42", so equal table ids from
   * different servers do not collide.
   */
  private String tableMapKey(long serverId, long tableId)
  {
    StringBuilder builder = new StringBuilder();

    builder.append(serverId);
    builder.append(':');
    builder.append(tableId);

    return builder.toString();
  }

  /**
   * Row events after this are skipped until a new table-map event arrives for their table.
   */
  protected void clear()
  {
    _tableMap.clear();
  }

  public String getBinlogFileName()
  {
    return _binlogFileName;
  }

  public long getBinlogPosition()
  {
    return _binlogPosition;
  }

  /**
   * Duplicates by equals are ignored, so one listener is not called twice for the same event.
   */
  public void addEspressoEventListener(final EspressoBinlogEventListener listener)
  {
    if (!_listeners.contains(listener))
    {
      _listeners.add(listener);
    }
  }

  public void removeEspressoEventListener(final EspressoBinlogEventListener listener)
  {
    _listeners.remove(listener);
  }

  /**
   * A newer map for the same key replaces the older one.
   */
  protected void onTableMapEvent(TableMapEvent event)
  {
    String key = tableMapKey(event.getHeader().getServerId(), event.getTableId());
    LOG.debug("onTableMapEvent " + key);
    _tableMap.put(key, event);
  }

  /**
   * Because onCommit only reports servers in _inTransaction, a transaction whose rows never decode
   * yields neither a begin nor a commit callback.
   */
  protected void onBegin(final long serverId, final long groupId, final String dbName, final String binlogFileName, final long binlogPosition)
  {
    // The begin is only announced once the first row of the transaction arrives
    _beginRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        // A server still marked as in a transaction never saw its commit, so listeners get onAbort
        // for it before the new begin.
        if (_inTransaction.contains(serverId))
        {
          if (_listeners.isEmpty())
          {
            EspressoDecoder.LOG.info("ABORT");
          }
          else
          {
            for (EspressoBinlogEventListener listener : _listeners)
            {
              listener.onAbort(serverId);
            }
          }
        }
        
        _inTransaction.add(serverId);
        
        // Cleared so later rows of the same transaction do not announce the begin again.
        _beginRunnable = null;

        // The begin's file and position become the restart point reported by the getters.
        _binlogFileName = binlogFileName;
        _binlogPosition = binlogPosition;

        if (_listeners.isEmpty())
        {
          EspressoDecoder.LOG.info("BEGIN " + dbName + " serverId=" + serverId + " groupId=" + groupId);
        }
        else
        {
          for (EspressoBinlogEventListener listener : _listeners)
          {
            listener.onBegin(serverId, groupId, dbName, binlogFileName, binlogPosition);
          }
        }
      }
    };
  }

  protected void onCommit(final long serverId, final long groupId, final long xid, final long timestamp, final long nextBinlogPosition)
  {
    // Commits for servers without an announced begin are ignored, which also silences a second
    // commit for the same transaction.
    if (_inTransaction.contains(serverId))
    {
      
      if (_listeners.isEmpty())
      {
        EspressoDecoder.LOG.info("COMMIT serverId=" + serverId + " groupId=" + groupId + " xid=" + xid + " timestamp=" + timestamp);
      }
      else
      {
        for (EspressoBinlogEventListener listener : _listeners)
        {
          listener.onCommit(serverId, groupId, xid, timestamp, nextBinlogPosition);
        }
      }
      _inTransaction.remove(serverId);
      _beginRunnable = null;
    }
  }

  protected void onWriteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro)
  {
    // The first row of a transaction fires the deferred begin before the row itself is reported;
    // the update and delete paths do the same.
    if (null != _beginRunnable)
    {
      _beginRunnable.run();
    }
    if (_listeners.isEmpty())
    {
      LOG.info("WRITE " + key + " : " + avro);
    }
    else
    {
      for (EspressoBinlogEventListener listener : _listeners)
      {
        listener.onWriteRow(serverId, key, resource, avro);
      }
    }
  }

  protected void onUpdateRow(long serverId, PartitionAwareResourceKey key, Resource before, String beforeAvro, Resource after, String afterAvro)
  {
    if (null != _beginRunnable)
    {
      _beginRunnable.run();
    }
    if (_listeners.isEmpty())
    {
      LOG.info("UPDATE " + key + " : " + beforeAvro + " -> " + afterAvro);
    }
    else
    {
      for (EspressoBinlogEventListener listener : _listeners)
      {
        listener.onUpdateRow(serverId, key, before, beforeAvro, after, afterAvro);
      }
    }
  }

  protected void onDeleteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro)
  {
    if (null != _beginRunnable)
    {
      _beginRunnable.run();
    }
    if (_listeners.isEmpty())
    {
      LOG.info("DELETE " + key + " : " + avro);
    }
    else
    {
      for (EspressoBinlogEventListener listener : _listeners)
      {
        listener.onDeleteRow(serverId, key, resource, avro);
      }
    }
  }

  protected void onWriteRowsEvent(WriteRowsEvent event)
  {
    String key = tableMapKey(event.getHeader().getServerId(), event.getTableId());
    TableMapEvent tableMap = _tableMap.get(key);

    // Without a prior table-map event for this server and table, the rows cannot be decoded, so
    // the whole event is skipped.
    if (null == tableMap)
    {
      LOG.debug("onWriteRowsEvent " + key);
      return;
    }

    RowDecoder decoder = getRowDecoder();

    for (Row row : event.getRows())
    {
      LOG.debug("onWriteRowsEvent " + row);

      RowDecoder.Result result = decoder.decodeRow(tableMap, row);
      // A row the decoder returns null for is skipped alone; the remaining rows of the event still
      // go through.
      if (null == result)
      {
        LOG.debug("Failed to decode " + row);
      }
      else
      {
        onWriteRow(event.getHeader().getServerId(), result._key, result._resource, result._avro);
      }
    } // foreach Row
  }

  protected void onUpdateRowsEvent(UpdateRowsEvent event)
  {
    String key = tableMapKey(event.getHeader().getServerId(), event.getTableId());
    TableMapEvent tableMap = _tableMap.get(key);

    if (null == tableMap)
    {
      LOG.debug("onUpdateRowsEvent " + key);
      return;
    }

    RowDecoder decoder = getRowDecoder();

    for (Pair<Row> row : event.getRows())
    {
      RowDecoder.Result before = decoder.decodeRow(tableMap, row.getBefore());
      RowDecoder.Result after = decoder.decodeRow(tableMap, row.getAfter());

      // A pair is only reported when both images decode, and the key is taken from the before
      // image.
      if (null == before)
      {
        LOG.debug("Failed to decode before image: " + row.getBefore());
      }
      else if (null == after)
      {
        LOG.debug("Failed to decode after image:" + row.getAfter());
      }
      else
      {
        onUpdateRow(event.getHeader().getServerId(), before._key, before._resource, before._avro, after._resource, after._avro);
      }
    } // foreach update row
  }

  protected void onDeleteRowsEvent(DeleteRowsEvent event)
  {
    String key = tableMapKey(event.getHeader().getServerId(), event.getTableId());
    TableMapEvent tableMap = _tableMap.get(key);

    if (null == tableMap)
    {
      LOG.debug("onDeleteRowsEvent " + key);
      return;
    }

    RowDecoder decoder = getRowDecoder();

    for (Row row : event.getRows())
    {
      RowDecoder.Result result = decoder.decodeRow(tableMap, row);
      if (null == result)
      {
        LOG.debug("Failed to decode " + row);
      }
      else
      {
        onDeleteRow(event.getHeader().getServerId(), result._key, result._resource, result._avro);
      }
    } // foreach DeleteRow
  }

  protected void onQueryEvent(QueryEvent event)
  {
    // The statement is compared as text; BEGIN records a pending transaction at this event's
    // position, in the file last set by a rotate event or an announced begin.
    if ("BEGIN".equals(event.getSql().toString()))
    {
      onBegin(event.getHeader().getServerId(), event.getHeader().getGroupId(), event.getDatabaseName().toString(), getBinlogFileName(), event.getHeader().getPosition());
    }
    else if ("COMMIT".equals(event.getSql().toString()))
    {
      // A transaction on a non-transactional table ends with a COMMIT query and carries no xid
      onCommit(event.getHeader().getServerId(), event.getHeader().getGroupId(), 0, event.getHeader().getTimestamp(), event.getHeader().getNextPosition());
    }
    else
    {
      // Any other statement is only logged and leaves transaction state unchanged.
      LOG.info(event);
    }
  }

  protected void onXidEvent(XidEvent event)
  {
    // An XID event ends a transactional commit and supplies its xid and the next position.
    onCommit(event.getHeader().getServerId(), event.getHeader().getGroupId(), event.getXid(), event.getHeader().getTimestamp(), event.getHeader().getNextPosition());
  }

  private void onRotateEvent(RotateEvent event)
  {
    // A rotate event names the file, and the position in it, that the following events belong to.
    _binlogFileName = event.getBinlogFileName().toString();
    _binlogPosition = event.getBinlogPosition();
  }

  @Override
  public void onEvents(BinlogEventV4 event)
  {
    // A position lower than the previous one means a new file or a restarted stream, where cached
    // table ids may not apply; e.g. 4000 followed by 4 clears the map.
    if (event.getHeader().getPosition() < _lastPosition)
    {
      clear();
    }
    try
    {
      LOG.debug(event);

      // Each cast relies on the header event type matching the concrete event class.
      switch (event.getHeader().getEventType())
      {
        case MySQLConstants.TABLE_MAP_EVENT:
          onTableMapEvent(TableMapEvent.class.cast(event));
          break;
        case MySQLConstants.WRITE_ROWS_EVENT:
          onWriteRowsEvent(WriteRowsEvent.class.cast(event));
          break;
        case MySQLConstants.UPDATE_ROWS_EVENT:
          onUpdateRowsEvent(UpdateRowsEvent.class.cast(event));
          break;
        case MySQLConstants.DELETE_ROWS_EVENT:
          onDeleteRowsEvent(DeleteRowsEvent.class.cast(event));
          break;
        case MySQLConstants.QUERY_EVENT:
          onQueryEvent(QueryEvent.class.cast(event));
          break;
        case MySQLConstants.XID_EVENT:
          onXidEvent(XidEvent.class.cast(event));
          break;
        case MySQLConstants.ROTATE_EVENT:
          onRotateEvent(RotateEvent.class.cast(event));
          break;
        default:
          LOG.info(event);
          break;
      }
    }
    finally
    {
      // Set in finally so a handler that throws still advances the position used for the backward
      // check.
      _lastPosition = event.getHeader().getPosition();
    }
  }
}
