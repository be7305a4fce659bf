// Stand-in for the invocation-context (IC) type of LinkedIn's container (com.linkedin.container, a host facility not
// served by any registry).
package com.linkedin.container.ic.api;

/**
 * The invocation context of the current logical request. One-way values travel to the services it calls.
 */
public interface IC
{
  String getOneWayValue(String name);

  void setOneWayValue(String name, String value);
}
