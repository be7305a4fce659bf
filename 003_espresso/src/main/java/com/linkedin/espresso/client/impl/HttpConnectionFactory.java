/*
 * Contract that creates an HttpConnection for a URI string and HTTP method, plus a shutdown() for
 * the factory.
 */
package com.linkedin.espresso.client.impl;

import java.io.IOException;

@Deprecated
public interface HttpConnectionFactory
{
  public abstract void shutdown();

  public abstract HttpConnection createHttpConnection(String uriString, String method) throws IOException;

}
