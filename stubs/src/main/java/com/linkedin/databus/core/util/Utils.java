/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.util;

import java.io.IOException;
import java.net.ServerSocket;

/** Small helpers. */
public class Utils
{
  /** The first port from startPort up that is free on this machine. */
  public static int getAvailablePort(int startPort)
  {
    for (int port = startPort; port < 65536; ++port)
    {
      try
      {
        new ServerSocket(port).close();
        return port;
      }
      catch (IOException e)
      {
        // taken: try the next one
      }
    }
    throw new IllegalStateException("no free port from " + startPort);
  }
}
