/*
 * Collects per-request statistics as flags, counters and named latencies, and turns them into a
 * flat JSON object and back. Latencies live in one map keyed by short names: toString writes each
 * in nanoseconds under its name plus the suffix, and parse strips the suffix to get the map key
 * back. The latency map is read and written only inside methods synchronized on the instance.
 */
package com.linkedin.espresso.pub;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Statistics of the processing of one request, gathered by the storage node and sent back to the client as JSON in
 * the X-ESPRESSO-Stats header: {@link #toString()} writes what {@link #parse(String)} reads. Latencies are written
 * in nanoseconds, under the name of the latency with "LatencyNs" appended; unset latencies are left out.
 */
public class RequestProcessingStats
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Joins a latency name to its JSON key: MYSQL is written as "mysqlLatencyNs", and parse strips
   * the same suffix to get "mysql" back.
   */
  private static final String LATENCY_SUFFIX = "LatencyNs";
  /**
   * These names are both map keys and JSON key prefixes, so changing one changes what parse and
   * toString exchange.
   */
  private static final String MYSQL = "mysql";
  private static final String LUCENE = "lucene";
  private static final String SERVER = "server";
  private static final String CLIENT_SIDE = "clientSide";
  private static final String REPLICATION = "replication";
  private static final String MYSQL_POOL = "mysqlPool";
  private static final String LUCENE_POOL = "lucenePool";
  private static final String CONTAINER = "container";
  private static final String PROCESSOR = "processor";

  /**
   * Insertion-ordered, so toString emits latencies in the order they were first set; setting null
   * removes an entry, and setting it again places it last.
   */
  private final Map<String, TimeValue> _latencies = new LinkedHashMap<String, TimeValue>();
  private boolean _success;
  private boolean _error;
  private int _concurrencyLevel;
  private int _indexQueryResultSize;
  private int _numIndexSegments;
  private int _indexStoreMismatch;
  /**
   * -1 marks a partition id or SCN never set; parse keeps it when the key is missing.
   */
  private int _partitionId = -1;
  private long _scn = -1;

  public RequestProcessingStats()
  {
  }

  /**
   * @param json the JSON written by {@link #toString()}
   * @throws IOException if the text is not such JSON
   */
  @SuppressWarnings("unchecked")
  public static RequestProcessingStats parse(String json) throws IOException
  {
    Map<String, Object> map;
    try
    {
      // Jackson's own parse errors are IOExceptions and pass straight through; runtime failures
      // are wrapped so callers catch one checked type.
      map = MAPPER.readValue(json, Map.class);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Bad request processing stats: " + json, e);
    }
    // The JSON text null parses to a null map and is rejected here rather than producing empty
    // stats.
    if (map == null)
    {
      throw new IOException("Bad request processing stats: " + json);
    }
    RequestProcessingStats stats = new RequestProcessingStats();
    for (Map.Entry<String, Object> entry : map.entrySet())
    {
      String key = entry.getKey();
      Object value = entry.getValue();
      // The suffix test runs before the named keys, so any key ending in LatencyNs, known name or
      // not, becomes a latency; e.g. "mysqlLatencyNs": 1500 is stored under mysql as 1500 ns. Keys
      // matching no branch are ignored.
      if (key.endsWith(LATENCY_SUFFIX))
      {
        // A null or non-numeric value fails here with a runtime exception from the cast, outside
        // the try above.
        stats._latencies.put(key.substring(0, key.length() - LATENCY_SUFFIX.length()),
                             new TimeValue(((Number) value).longValue(), TimeUnit.NANOSECONDS));
      }
      else if (key.equals("success"))
      {
        stats._success = (Boolean) value;
      }
      else if (key.equals("error"))
      {
        stats._error = (Boolean) value;
      }
      else if (key.equals("concurrencyLevel"))
      {
        stats._concurrencyLevel = ((Number) value).intValue();
      }
      else if (key.equals("indexQueryResultSize"))
      {
        stats._indexQueryResultSize = ((Number) value).intValue();
      }
      else if (key.equals("numIndexSegments"))
      {
        stats._numIndexSegments = ((Number) value).intValue();
      }
      else if (key.equals("indexStoreMismatch"))
      {
        stats._indexStoreMismatch = ((Number) value).intValue();
      }
      else if (key.equals("partitionId"))
      {
        stats._partitionId = ((Number) value).intValue();
      }
      else if (key.equals("scn"))
      {
        stats._scn = ((Number) value).longValue();
      }
    }
    return stats;
  }

  @Override
  public synchronized String toString()
  {
    // Fixed key order: success, error, the latencies, then the counters; every field that parse
    // reads is written.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put("success", _success);
    map.put("error", _error);
    for (Map.Entry<String, TimeValue> entry : _latencies.entrySet())
    {
      // Latencies are normalized to nanoseconds, so 3 MILLISECONDS is written as 3000000.
      map.put(entry.getKey() + LATENCY_SUFFIX, entry.getValue().convertTo(TimeUnit.NANOSECONDS).getRawValue());
    }
    map.put("concurrencyLevel", _concurrencyLevel);
    map.put("indexQueryResultSize", _indexQueryResultSize);
    map.put("numIndexSegments", _numIndexSegments);
    map.put("indexStoreMismatch", _indexStoreMismatch);
    map.put("partitionId", _partitionId);
    map.put("scn", _scn);
    try
    {
      return MAPPER.writeValueAsString(map);
    }
    catch (IOException e)
    {
      // A write failure is rethrown unchecked because toString cannot declare IOException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns null for a latency never set or last set to null.
   */
  private synchronized TimeValue getLatency(String name)
  {
    return _latencies.get(name);
  }

  private synchronized void setLatency(String name, TimeValue latency)
  {
    // Null removes the entry, so the latency is left out of the JSON instead of being written as a
    // value.
    if (latency == null)
    {
      _latencies.remove(name);
    }
    else
    {
      _latencies.put(name, latency);
    }
  }

  /**
   * Accumulates instead of overwriting: the first call stores the value in its own unit, and later
   * calls store the sum in nanoseconds, e.g. 2 ms then 500 microseconds gives 2500000 ns.
   */
  private synchronized void addLatency(String name, TimeValue latency)
  {
    TimeValue old = _latencies.get(name);
    if (old == null)
    {
      _latencies.put(name, latency);
    }
    else
    {
      TimeValue sum = new TimeValue(old.convertTo(TimeUnit.NANOSECONDS).getRawValue()
                                    + latency.convertTo(TimeUnit.NANOSECONDS).getRawValue(), TimeUnit.NANOSECONDS);
      _latencies.put(name, sum);
    }
  }

  public boolean isSuccess()
  {
    return _success;
  }

  public void setSuccess(boolean success)
  {
    _success = success;
  }

  public boolean isError()
  {
    return _error;
  }

  public void setError(boolean error)
  {
    _error = error;
  }

  public TimeValue getMysqlLatency()
  {
    return getLatency(MYSQL);
  }

  public void setMysqlLatency(TimeValue latency)
  {
    setLatency(MYSQL, latency);
  }

  public TimeValue getLuceneLatency()
  {
    return getLatency(LUCENE);
  }

  public void setLuceneLatency(TimeValue latency)
  {
    setLatency(LUCENE, latency);
  }

  public TimeValue getServerLatency()
  {
    return getLatency(SERVER);
  }

  public void setServerLatency(TimeValue latency)
  {
    setLatency(SERVER, latency);
  }

  public TimeValue getClientSideLatency()
  {
    return getLatency(CLIENT_SIDE);
  }

  public void setClientSideLatency(TimeValue latency)
  {
    setLatency(CLIENT_SIDE, latency);
  }

  public TimeValue getReplicationLatency()
  {
    return getLatency(REPLICATION);
  }

  public void setReplicationLatency(TimeValue latency)
  {
    setLatency(REPLICATION, latency);
  }

  public TimeValue getMysqlPoolLatency()
  {
    return getLatency(MYSQL_POOL);
  }

  public void setMysqlPoolLatency(TimeValue latency)
  {
    setLatency(MYSQL_POOL, latency);
  }

  /** Adds the time of one more wait for a MySQL connection to the MySQL pool latency. */
  public void addMysqlPoolLatency(TimeValue latency)
  {
    // Sums into the same entry that setMysqlPoolLatency overwrites and getMysqlPoolLatency reads.
    addLatency(MYSQL_POOL, latency);
  }

  public TimeValue getLucenePoolLatency()
  {
    return getLatency(LUCENE_POOL);
  }

  public void setLucenePoolLatency(TimeValue latency)
  {
    setLatency(LUCENE_POOL, latency);
  }

  /** Adds the time of one more wait for an index searcher to the Lucene pool latency. */
  public void addLucenePoolLatency(TimeValue latency)
  {
    addLatency(LUCENE_POOL, latency);
  }

  public TimeValue getContainerLatency()
  {
    return getLatency(CONTAINER);
  }

  public void setContainerLatency(TimeValue latency)
  {
    setLatency(CONTAINER, latency);
  }

  public TimeValue getProcessorLatency()
  {
    return getLatency(PROCESSOR);
  }

  public void setProcessorLatency(TimeValue latency)
  {
    setLatency(PROCESSOR, latency);
  }

  /**
   * Zero unless set or parsed, like the other counters below.
   */
  public int getConcurrencyLevel()
  {
    return _concurrencyLevel;
  }

  public void setConcurrencyLevel(int concurrencyLevel)
  {
    _concurrencyLevel = concurrencyLevel;
  }

  public int getIndexQueryResultSize()
  {
    return _indexQueryResultSize;
  }

  public void setIndexQueryResultSize(int indexQueryResultSize)
  {
    _indexQueryResultSize = indexQueryResultSize;
  }

  public int getNumIndexSegments()
  {
    return _numIndexSegments;
  }

  public void setNumIndexSegments(int numIndexSegments)
  {
    _numIndexSegments = numIndexSegments;
  }

  public int getIndexStoreMismatch()
  {
    return _indexStoreMismatch;
  }

  public void setIndexStoreMismatch(int indexStoreMismatch)
  {
    _indexStoreMismatch = indexStoreMismatch;
  }

  public int getPartitionId()
  {
    return _partitionId;
  }

  public void setPartitionId(int partitionId)
  {
    _partitionId = partitionId;
  }

  /**
   * Returns -1 when no SCN was set or parsed.
   */
  public long getScn()
  {
    return _scn;
  }

  public void setScn(long scn)
  {
    _scn = scn;
  }
}
