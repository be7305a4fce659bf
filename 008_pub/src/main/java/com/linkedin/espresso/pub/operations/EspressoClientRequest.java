/*
 * Read-only view of an outgoing request: its method, URI path, headers, query parameters and QOS
 * setting.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.QOS;

import java.util.Map;

public interface EspressoClientRequest
{

  public Map<String, String> getHeaders();

  public Map<String, String> getQueryParameters();

  public String getUriPath();

  public String getMethod();

  public QOS getQOS();
}
