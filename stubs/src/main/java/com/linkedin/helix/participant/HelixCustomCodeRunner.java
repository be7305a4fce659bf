/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant;

import com.linkedin.helix.HelixConstants.ChangeType;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.manager.ClusterStore;

import org.apache.log4j.Logger;

/**
 * Runs a piece of code on exactly one member of a cluster: the members that start a runner of the
 * same name race for an ephemeral node /c/CUSTOM_CODE_RUNNER/&lt;name&gt;; the winner calls the
 * callback once (INIT) and then on every change of the chosen kinds. When the leader leaves, another
 * takes over.
 */
public class HelixCustomCodeRunner
{
  private static final Logger LOG = Logger.getLogger(HelixCustomCodeRunner.class);

  private final AbstractHelixManager _manager;
  private CustomCodeCallbackHandler _callback;
  private ChangeType[] _changeTypes = new ChangeType[0];
  private String _resourceName;
  private boolean _leader = false;
  private boolean _watching = false;

  /**
   * @param zkAddress the manager's ZooKeeper (the runner uses the manager's connection)
   */
  public HelixCustomCodeRunner(HelixManager manager, String zkAddress)
  {
    _manager = (AbstractHelixManager) manager;
  }

  public HelixCustomCodeRunner invoke(CustomCodeCallbackHandler callback)
  {
    _callback = callback;
    return this;
  }

  public HelixCustomCodeRunner on(ChangeType... changeTypes)
  {
    _changeTypes = changeTypes;
    return this;
  }

  public HelixCustomCodeRunner usingLeaderStandbyModel(String resourceName)
  {
    _resourceName = resourceName;
    return this;
  }

  /**
   * Joins the race for leadership; the manager must be connected.
   */
  public void start() throws Exception
  {
    String runnersPath = "/" + _manager.getClusterName() + "/CUSTOM_CODE_RUNNER";
    _manager.getClusterStore().watch(runnersPath, false, new Runnable()
    {
      @Override
      public void run()
      {
        tryToLead();
      }
    });
    tryToLead();
  }

  private synchronized void tryToLead()
  {
    ClusterStore store = _manager.getClusterStore();
    String leaderPath = "/" + _manager.getClusterName() + "/CUSTOM_CODE_RUNNER/" + _resourceName;
    if (_leader && store.get(leaderPath) == null)
    {
      // the session that led is gone
      _leader = false;
    }
    if (_leader || !_manager.isConnected())
    {
      return;
    }
    ZNRecord record = new ZNRecord(_manager.getInstanceName());
    record.setSimpleField("SESSION_ID", _manager.getSessionId());
    if (!store.createEphemeral(leaderPath, record))
    {
      return;
    }
    _leader = true;
    LOG.info(_manager.getInstanceName() + " runs the custom code " + _resourceName);
    if (_watching)
    {
      callback(NotificationContext.Type.INIT);
      return;
    }
    _watching = true;
    for (ChangeType changeType : _changeTypes)
    {
      String path = getPath(changeType);
      if (path != null)
      {
        store.watch(path, changeType != ChangeType.LIVE_INSTANCE, new Runnable()
        {
          @Override
          public void run()
          {
            callback(NotificationContext.Type.CALLBACK);
          }
        });
      }
    }
    callback(NotificationContext.Type.INIT);
  }

  private String getPath(ChangeType changeType)
  {
    String cluster = _manager.getClusterName();
    switch (changeType)
    {
    case LIVE_INSTANCE:
      return PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, cluster);
    case CONFIG:
      return PropertyPathConfig.getPath(PropertyType.CONFIGS, cluster, "PARTICIPANT");
    case IDEAL_STATE:
      return PropertyPathConfig.getPath(PropertyType.IDEALSTATES, cluster);
    case EXTERNAL_VIEW:
      return PropertyPathConfig.getPath(PropertyType.EXTERNALVIEW, cluster);
    default:
      LOG.warn("Custom code runner does not watch " + changeType);
      return null;
    }
  }

  private synchronized void callback(NotificationContext.Type type)
  {
    if (!_leader || !_manager.isConnected())
    {
      return;
    }
    NotificationContext context = new NotificationContext(_manager);
    context.setType(type);
    try
    {
      _callback.onCallback(context);
    }
    catch (RuntimeException e)
    {
      LOG.error("Custom code " + _resourceName + " failed", e);
    }
  }
}
