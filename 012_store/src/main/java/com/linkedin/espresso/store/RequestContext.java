package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.ConnectionPool;

/**
 * Holds transitive information on the request being serviced.
 */
public class RequestContext
{
  //The conn pool to use for the current request.
  private final ConnectionPool _connPool;

  /**
   * The pool is fixed for the life of the request; there is no setter.
   */
  RequestContext(ConnectionPool connectionPool)
  {
    _connPool = connectionPool;
  }

  public ConnectionPool getConnPool()
  {
    return _connPool;
  }
}
