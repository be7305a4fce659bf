/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

/**
 * The roles in which a process joins a cluster.
 */
public enum InstanceType
{
  ADMINISTRATOR,
  CONTROLLER,
  PARTICIPANT,
  SPECTATOR
}
