/*
 * Defines requests that report their operation kind, single or multi, or UNKNOWN.
 */
package com.linkedin.espresso.index;

public interface AbstractRequest
{
  public enum Type {
    POST,
    PUT,
    DELETE,
    MULTIPOST,
    MULTIPUT,
    MULTIDELETE,
    UNKNOWN
  };
  
  Type getType();
}
