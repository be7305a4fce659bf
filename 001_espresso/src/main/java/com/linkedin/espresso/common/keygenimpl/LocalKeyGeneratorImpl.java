package com.linkedin.espresso.common.keygenimpl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory KeyGenerator backed by a single counter shared by all databases and tables.
 */
public class LocalKeyGeneratorImpl implements KeyGenerator
{
  /**
   * One counter for all tables, starting at 1 again with each new instance.
   */
  private AtomicInteger _id = new AtomicInteger(0);

  public int generateKey(String database, String table)
  {
    return _id.incrementAndGet();
  }

  @Override
  public void shutdown() {
  }

}
