// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/**
 * The kinds of cluster property; {@code toString()} is the path segment under the cluster (or under
 * /c/INSTANCES/&lt;instance&gt; or /c/CONTROLLER), see {@link PropertyPathConfig}.
 */
public enum PropertyType
{
  // cluster level
  CONFIGS(Type.CLUSTER, false),
  LIVEINSTANCES(Type.CLUSTER, true),
  INSTANCES(Type.CLUSTER, false),
  IDEALSTATES(Type.CLUSTER, false),
  EXTERNALVIEW(Type.CLUSTER, false),
  STATEMODELDEFS(Type.CLUSTER, false),
  CONTROLLER(Type.CLUSTER, false),
  PROPERTYSTORE(Type.CLUSTER, false),
  // instance level: /c/INSTANCES/<instance>/<TYPE>/...
  MESSAGES(Type.INSTANCE, false),
  CURRENTSTATES(Type.INSTANCE, false),
  STATUSUPDATES(Type.INSTANCE, false),
  ERRORS(Type.INSTANCE, false),
  HEALTHREPORT(Type.INSTANCE, false),
  // controller level: /c/CONTROLLER/<TYPE>/...
  LEADER(Type.CONTROLLER, true),
  HISTORY(Type.CONTROLLER, false),
  PAUSE(Type.CONTROLLER, false),
  MESSAGES_CONTROLLER(Type.CONTROLLER, false),
  STATUSUPDATES_CONTROLLER(Type.CONTROLLER, false),
  ERRORS_CONTROLLER(Type.CONTROLLER, false);

  public enum Type
  {
    CLUSTER, INSTANCE, CONTROLLER
  }

  private final Type _type;
  private final boolean _ephemeral;

  PropertyType(Type type, boolean ephemeral)
  {
    _type = type;
    _ephemeral = ephemeral;
  }

  public Type getType()
  {
    return _type;
  }

  /** true for nodes that live only as long as the session writing them (live instances, leader) */
  public boolean isEphemeral()
  {
    return _ephemeral;
  }

  /** the path segment for this property type */
  public String getSegment()
  {
    String name = name();
    int i = name.indexOf("_CONTROLLER");
    return i > 0 ? name.substring(0, i) : name;
  }
}
