// Stand-in for LinkedIn's com.linkedin.security.ssl.access.control.SSLEngineComponentFactory (the SSL
// host facility handing out the SSL context of a client). SSL is on only when it is given a context.
package com.linkedin.security.ssl.access.control;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class SSLEngineComponentFactory
{
  private final SSLContext _sslContext;

  /** @param sslContext the SSL context to use, or null for no SSL */
  public SSLEngineComponentFactory(SSLContext sslContext)
  {
    _sslContext = sslContext;
  }

  public boolean isSslEnabled()
  {
    return _sslContext != null;
  }

  public SSLContext getSSLContext()
  {
    return _sslContext;
  }

  public SSLParameters getSSLParameters()
  {
    return _sslContext.getDefaultSSLParameters();
  }
}
