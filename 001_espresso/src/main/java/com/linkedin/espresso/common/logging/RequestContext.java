/*
 * Holds the fixed facts of one HTTP request (method, URI, request ID and content length) plus a
 * timer started at creation, so later stages can attach timing and identity to their log lines.
 */
package com.linkedin.espresso.common.logging;

import com.linkedin.espresso.common.TouchTimer;

/**
 * Contains the context of a single request. This object holds a TouchTimer
 * and the request URI, which allows it to provide context to log messages
 * deep within the processing pipeline.
 * 
 */
public class RequestContext
{
  private final TouchTimer _timer;
  private final String _uri;
  private final String _method;
  private final String _requestId;
  private final long _contentLength;
  private String _rpcTrace;
  private String _pageKey;

  public RequestContext(String method, String uri, String requestId, long contentLength)
  {
    // Method, URI and request ID must be non-null; the content length is taken as given.
    if(uri == null || method == null || requestId == null) throw new NullPointerException();
    _timer = new TouchTimer();
    _uri = uri;
    _method = method;
    _requestId = requestId;
    _contentLength = contentLength;
    // Records the creation as the timer's first touch, labelled with the method, URI and ID.
    _timer.touch("RequestContext created for " + method + " "+ uri + " with request ID "+ _requestId);
  }

  public TouchTimer getTimer()
  {
    return _timer;
  }

  public String getMethod()
  {
    return _method;
  }

  public String getUri()
  {
    return _uri;
  }
  
  public String getRequestId()
  {
    return _requestId;
  }

  /**
   * Unlike the final fields, the trace and page key can be set after construction, so their
   * accessors synchronize to make changes visible across threads.
   */
  public synchronized String getRpcTrace()
  {
    return _rpcTrace;
  }

  public synchronized void setRpcTrace(String rpcTrace)
  {
    this._rpcTrace = rpcTrace;
  }

  public synchronized String getPageKey()
  {
    return _pageKey;
  }

  public synchronized void setPageKey(String pageKey)
  {
    this._pageKey = pageKey;
  }

  public long getContentLength() {
    return _contentLength;
  }

  @Override
  public String toString()
  {
    return _requestId + " " + _method + " " + _uri;
  }
}
