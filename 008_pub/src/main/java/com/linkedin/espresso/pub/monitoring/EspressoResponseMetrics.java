package com.linkedin.espresso.pub.monitoring;

import com.linkedin.espresso.pub.TimeValue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Latencies of one request, sent by the server as JSON in the X-ESPRESSO-Response-metrics header when the client
 * asks for them (X-ESPRESSO-Return-Metrics); {@link #toString()} writes what {@link #fromJson(String)} reads.
 * Each latency is written in nanoseconds under its name with "LatencyNs" appended; unset ones are left out.
 */
public class EspressoResponseMetrics
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String LATENCY_SUFFIX = "LatencyNs";
  private static final String SERVER = "server";
  private static final String CLIENT_SIDE = "clientSide";
  private static final String MYSQL = "mysql";
  private static final String LUCENE = "lucene";

  private final Map<String, TimeValue> _latencies = new LinkedHashMap<String, TimeValue>();

  /**
   * @param json the JSON written by {@link #toString()}
   * @throws IOException if the text is not such JSON
   */
  @SuppressWarnings("unchecked")
  public static EspressoResponseMetrics fromJson(String json) throws IOException
  {
    Map<String, Object> map;
    try
    {
      map = MAPPER.readValue(json, Map.class);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Bad response metrics: " + json, e);
    }
    if (map == null)
    {
      throw new IOException("Bad response metrics: " + json);
    }
    EspressoResponseMetrics metrics = new EspressoResponseMetrics();
    for (Map.Entry<String, Object> entry : map.entrySet())
    {
      String key = entry.getKey();
      if (key.endsWith(LATENCY_SUFFIX) && entry.getValue() instanceof Number)
      {
        metrics._latencies.put(key.substring(0, key.length() - LATENCY_SUFFIX.length()),
            new TimeValue(((Number) entry.getValue()).longValue(), TimeUnit.NANOSECONDS));
      }
    }
    return metrics;
  }

  @Override
  public synchronized String toString()
  {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (Map.Entry<String, TimeValue> entry : _latencies.entrySet())
    {
      map.put(entry.getKey() + LATENCY_SUFFIX, entry.getValue().convertTo(TimeUnit.NANOSECONDS).getRawValue());
    }
    try
    {
      return MAPPER.writeValueAsString(map);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private synchronized TimeValue get(String name)
  {
    return _latencies.get(name);
  }

  private synchronized void set(String name, TimeValue latency)
  {
    if (latency == null)
    {
      _latencies.remove(name);
    }
    else
    {
      _latencies.put(name, latency);
    }
  }

  /** @return time from the client sending the request to it receiving the response */
  public TimeValue getClientSideLatency()
  {
    return get(CLIENT_SIDE);
  }

  public void setClientSideLatency(TimeValue latency)
  {
    set(CLIENT_SIDE, latency);
  }

  /** @return time the storage node spent on the request */
  public TimeValue getServerLatency()
  {
    return get(SERVER);
  }

  public void setServerLatency(TimeValue latency)
  {
    set(SERVER, latency);
  }

  public TimeValue getMysqlLatency()
  {
    return get(MYSQL);
  }

  public void setMysqlLatency(TimeValue latency)
  {
    set(MYSQL, latency);
  }

  public TimeValue getLuceneLatency()
  {
    return get(LUCENE);
  }

  public void setLuceneLatency(TimeValue latency)
  {
    set(LUCENE, latency);
  }
}
