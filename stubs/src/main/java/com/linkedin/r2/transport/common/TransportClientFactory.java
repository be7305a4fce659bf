// Stand-in for LinkedIn's com.linkedin.r2.transport.common.TransportClientFactory (r2 transport).
package com.linkedin.r2.transport.common;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.r2.transport.common.bridge.client.TransportClient;

import java.util.Map;

public interface TransportClientFactory
{
  /**
   * @param properties transport settings, such as "http.requestTimeout", "http.poolSize", "http.maxResponseSize"
   */
  TransportClient getClient(Map<String, ? extends Object> properties);

  /** Shuts down every client this factory made. */
  void shutdown(Callback<None> callback);
}
