package com.linkedin.espresso.common.monitoring;

/**
 * A collector of data samples for one combination of context tags (see {@link CollectorRegistry}). Subclasses expose
 * their statistics through getters, usually as an MBean, and must have a public constructor taking the arguments
 * given to their registry.
 */
public abstract class DataCollector
{
  /**
   * Adds a data sample; samples of types the collector does not know are ignored.
   */
  public abstract void notifyDataSample(Object dataSample);

  /**
   * @return the name of the statistics this collector keeps
   */
  public abstract String getCollectorName();

  /**
   * Resets the statistics.
   */
  public void resetAll()
  {
  }

  /**
   * Releases what the collector holds; called when its registry shuts down.
   */
  public void shutdown()
  {
  }
}
