// Stand-in for LinkedIn's patched open-replicator (written from the Espresso callers); see the class comment.
package com.google.code.or;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for {@code com.google.code.or.Startable} of LinkedIn's patched open-replicator (Maven Central's
 * com.flipkart:open-replicator 1.0.8 has no such type), written from its callers in
 * com.linkedin.espresso.tools.mysql: what a binlog reader started and stopped by the dump tool offers. OpenParser
 * (binlog files) and OpenReplicator (a server's binlog) implement it.
 */
public interface Startable
{
  void start() throws Exception;

  void stop(long timeout, TimeUnit unit) throws Exception;
}
