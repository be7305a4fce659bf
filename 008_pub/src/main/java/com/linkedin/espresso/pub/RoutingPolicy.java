package com.linkedin.espresso.pub;

/**
 * Which replicas of a partition may serve a request; sent by name in the X-ESPRESSO-Routing-Policy header.
 */
public enum RoutingPolicy
{
  MASTER_ONLY,
  SLAVE_ONLY,
  ANY
}
