// Stand-in for LinkedIn's com.linkedin.security.access.AccessControlGenerator (the sign-in/ACL host
// facility that adds access-control handlers to a server's netty pipeline). No access control is
// rebuilt here: connections are let through as they come.
package com.linkedin.security.access;

import org.jboss.netty.channel.ChannelPipeline;

public class AccessControlGenerator
{
  /** The kind of application whose pipeline gets the access control. */
  public enum ApplicationType
  {
    SERVER
  }

  /**
   * Adds the access-control handlers for the given application type to the pipeline.
   * Without the host facility there are none to add.
   */
  public static void addAccessControl(ChannelPipeline pipeline, ApplicationType type)
  {
  }
}
