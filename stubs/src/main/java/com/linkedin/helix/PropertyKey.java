// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;


import com.linkedin.helix.model.CurrentState;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.model.StatusUpdate;

/**
 * Names one property (or a parent of properties) of a cluster: its type, path and model class.
 */
public class PropertyKey
{
  private final PropertyType _type;
  private final Class<? extends HelixProperty> _typeClazz;
  private final String _path;

  public PropertyKey(PropertyType type, Class<? extends HelixProperty> typeClazz, String clusterName,
                     String... keys)
  {
    _type = type;
    _typeClazz = typeClazz;
    // The path is built once here, and PropertyPathConfig accepts any cluster name and any number
    // of keys, skipping null ones. In Helix the path comes from a template chosen by property type
    // and key count, and a missing template or a null cluster name gives a null path instead.
    _path = PropertyPathConfig.getPath(type, clusterName, keys);
  }

  public PropertyType getType()
  {
    return _type;
  }

  public Class<? extends HelixProperty> getTypeClass()
  {
    return _typeClazz;
  }

  public String getPath()
  {
    return _path;
  }

  @Override
  public String toString()
  {
    return _path;
  }

  /** Makes the keys of one cluster. */
  public static class Builder
  {
    private final String _clusterName;

    public Builder(String clusterName)
    {
      _clusterName = clusterName;
    }

    private PropertyKey key(PropertyType type, Class<? extends HelixProperty> clazz, String... keys)
    {
      return new PropertyKey(type, clazz, _clusterName, keys);
    }

    public PropertyKey idealStates()
    {
      return key(PropertyType.IDEALSTATES, IdealState.class);
    }

    public PropertyKey idealStates(String resourceName)
    {
      return key(PropertyType.IDEALSTATES, IdealState.class, resourceName);
    }

    public PropertyKey externalViews()
    {
      return key(PropertyType.EXTERNALVIEW, ExternalView.class);
    }

    public PropertyKey externalView(String resourceName)
    {
      return key(PropertyType.EXTERNALVIEW, ExternalView.class, resourceName);
    }

    public PropertyKey liveInstances()
    {
      return key(PropertyType.LIVEINSTANCES, LiveInstance.class);
    }

    public PropertyKey liveInstance(String instanceName)
    {
      return key(PropertyType.LIVEINSTANCES, LiveInstance.class, instanceName);
    }

    public PropertyKey instances()
    {
      return key(PropertyType.INSTANCES, null);
    }

    public PropertyKey instanceConfigs()
    {
      return key(PropertyType.CONFIGS, InstanceConfig.class, "PARTICIPANT");
    }

    public PropertyKey instanceConfig(String instanceName)
    {
      return key(PropertyType.CONFIGS, InstanceConfig.class, "PARTICIPANT", instanceName);
    }

    public PropertyKey messages(String instanceName)
    {
      return key(PropertyType.MESSAGES, Message.class, instanceName);
    }

    public PropertyKey message(String instanceName, String messageId)
    {
      return key(PropertyType.MESSAGES, Message.class, instanceName, messageId);
    }

    public PropertyKey sessions(String instanceName)
    {
      return key(PropertyType.CURRENTSTATES, CurrentState.class, instanceName);
    }

    public PropertyKey currentStates(String instanceName, String sessionId)
    {
      return key(PropertyType.CURRENTSTATES, CurrentState.class, instanceName, sessionId);
    }

    public PropertyKey currentState(String instanceName, String sessionId, String resourceName)
    {
      return key(PropertyType.CURRENTSTATES, CurrentState.class, instanceName, sessionId, resourceName);
    }

    /** /c/INSTANCES/i/STATUSUPDATES: the sessions that logged transitions */
    public PropertyKey stateTransitionStatus(String instanceName)
    {
      return key(PropertyType.STATUSUPDATES, StatusUpdate.class, instanceName);
    }

    /** /c/INSTANCES/i/STATUSUPDATES/session/resource/partition */
    public PropertyKey stateTransitionStatus(String instanceName, String sessionId, String resourceName,
                                             String partitionName)
    {
      return key(PropertyType.STATUSUPDATES, StatusUpdate.class, instanceName, sessionId, resourceName,
                 partitionName);
    }

    public PropertyKey stateTransitionError(String instanceName, String sessionId, String resourceName,
                                            String partitionName)
    {
      return key(PropertyType.ERRORS, StatusUpdate.class, instanceName, sessionId, resourceName,
                 partitionName);
    }

    public PropertyKey controller()
    {
      return key(PropertyType.CONTROLLER, null);
    }

    public PropertyKey controllerLeader()
    {
      return key(PropertyType.LEADER, LiveInstance.class);
    }

    public PropertyKey controllerMessages()
    {
      return key(PropertyType.MESSAGES_CONTROLLER, Message.class);
    }

    public PropertyKey controllerMessage(String messageId)
    {
      return key(PropertyType.MESSAGES_CONTROLLER, Message.class, messageId);
    }

    /** /c/CONTROLLER/STATUSUPDATES/subPath/recordName */
    public PropertyKey controllerTaskStatus(String subPath, String recordName)
    {
      return key(PropertyType.STATUSUPDATES_CONTROLLER, StatusUpdate.class, subPath, recordName);
    }

    public PropertyKey propertyStore()
    {
      return key(PropertyType.PROPERTYSTORE, null);
    }

    @Override
    public String toString()
    {
      return "Builder(" + _clusterName + ")";
    }
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PropertyKey && _path.equals(((PropertyKey) o)._path);
  }

  @Override
  public int hashCode()
  {
    return _path.hashCode();
  }
}
