package com.linkedin.espresso.pub.operations;

import java.net.Inet4Address;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates request ids from the current hostname and a counter.
 *
 */
public class HostnameBasedRequestIdGenerator {

  /**
   * getAndIncrement keeps ids unique across threads within one JVM.
   */
  private static final AtomicLong _requestIdCounter;
  private static final String _requestIdPrefix;

  static {
    // start the counter at a random non-negative int
    _requestIdCounter = new AtomicLong(Math.abs((new Random()).nextInt()));
  
    // get the hostname to be used as the client id
    String requestIdPrefix = null;

    // The com.linkedin.app.machine system property takes precedence. The hostname lookup runs only
    // when it is unset, and any failure falls back to a fixed placeholder.
    requestIdPrefix = System.getProperty("com.linkedin.app.machine");

    if (requestIdPrefix == null) {
      try {
        requestIdPrefix = Inet4Address.getLocalHost().getHostName();
      }
      catch (final Exception ex) {
        requestIdPrefix = "[unknown-host]";
      }
    }

    // The colon separates prefix and counter, e.g. prefix "myhost:" yields "myhost:1000", then
    // "myhost:1001".
    _requestIdPrefix = requestIdPrefix + ":";
  }
  
  /**
   * Returns the id prefix for this JVM instance based on the host name. 
   */
  public static String getIdPrefix() {
    return _requestIdPrefix;
  }

  /**
   * Returns a unique Request ID for this host.
   */
  public static String getUniqueId() {
    // format: <hostname>:<counter>
    return _requestIdPrefix + _requestIdCounter.getAndIncrement();
  }

}
