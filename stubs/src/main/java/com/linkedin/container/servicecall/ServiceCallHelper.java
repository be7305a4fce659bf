// Stand-in for LinkedIn's com.linkedin.container.servicecall.ServiceCallHelper (container service-call tracing, a
// host facility not served by any registry).
package com.linkedin.container.servicecall;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs a call outside of any inbound request (e.g. at start-up), under a trace context name.
 */
public class ServiceCallHelper
{
  private static final Logger _log = Logger.getLogger(ServiceCallHelper.class);

  public <T> T call(String traceContext, Callable<T> callable) throws Exception
  {
    _log.debug("service call in context " + traceContext);
    return callable.call();
  }
}
