// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import org.apache.zookeeper.CreateMode;

/** Option flags of the data accessors and property stores: how a node is created. */
public class AccessOption
{
  public static final int PERSISTENT = 0x1;
  public static final int EPHEMERAL = 0x2;
  public static final int PERSISTENT_SEQUENTIAL = 0x4;
  public static final int EPHEMERAL_SEQUENTIAL = 0x8;

  public static CreateMode getMode(int options)
  {
    if ((options & EPHEMERAL) != 0)
    {
      return CreateMode.EPHEMERAL;
    }
    if ((options & PERSISTENT_SEQUENTIAL) != 0)
    {
      return CreateMode.PERSISTENT_SEQUENTIAL;
    }
    if ((options & EPHEMERAL_SEQUENTIAL) != 0)
    {
      return CreateMode.EPHEMERAL_SEQUENTIAL;
    }
    return CreateMode.PERSISTENT;
  }
}
