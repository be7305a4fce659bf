/*
 * Publishes the response counters kept on an R2D2EspressoClient, both as an MBean and as a
 * health-check sensor. Each getter reads one of the client's counter fields, and reset zeroes all
 * six. The counters live on the client, so this object holds no state of its own and any number of
 * instances see the same values.
 */
package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.healthcheck.pub.annotation.Attribute;
import com.linkedin.healthcheck.pub.annotation.Sensor;

@Sensor(sensorType = "Espresso Client Sensor", tags = "ingraphs")
public class EspressoClientResponseStats implements EspressoClientResponseStatsMBean
{
  /**
   * The client's counter fields are accessed directly, so they must stay visible within this
   * package.
   */
  private final R2D2EspressoClient _client;

  public EspressoClientResponseStats(R2D2EspressoClient client)
  {
    _client = client;
  }
  
  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long get1xxResponseCountTotal()
  {
    // Yields the total since the client started counting or since the last reset().
    return _client._1xxResponseCount.get();
  }

  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long get2xxResponseCountTotal()
  {
    return _client._2xxResponseCount.get();
  }

  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long get3xxResponseCountTotal()
  {
    return _client._3xxResponseCount.get();
  }

  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long get4xxResponseCountTotal()
  {
    return _client._4xxResponseCount.get();
  }

  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long get5xxResponseCountTotal()
  {
    return _client._5xxResponseCount.get();
  }
  
  @Override
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long getExceptionResponseCountTotal()
  {
    return _client._exceptionResponseCount.get();
  }

  @Override
  public void reset()
  {
    _client._1xxResponseCount.set(0);
    _client._2xxResponseCount.set(0);
    _client._3xxResponseCount.set(0);
    _client._4xxResponseCount.set(0);
    _client._5xxResponseCount.set(0);
    _client._exceptionResponseCount.set(0);
  }
}
