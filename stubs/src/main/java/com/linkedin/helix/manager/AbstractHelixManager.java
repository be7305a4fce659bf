/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager;

import com.linkedin.helix.ExternalViewChangeListener;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.IdealStateChangeListener;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.LiveInstanceChangeListener;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PreConnectCallback;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.controller.GenericHelixController;
import com.linkedin.helix.healthcheck.ParticipantHealthReportCollector;
import com.linkedin.helix.healthcheck.ParticipantHealthReportCollectorImpl;
import com.linkedin.helix.manager.zk.DefaultParticipantErrorMessageHandlerFactory;
import com.linkedin.helix.messaging.DefaultMessagingService;
import com.linkedin.helix.messaging.handling.DefaultSchedulerMessageHandlerFactory;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.HelixStateMachineEngine;
import com.linkedin.helix.participant.StateMachineEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * What the ZooKeeper and the file-backed managers share: joining and leaving the cluster, listeners,
 * the participant's messages and state machine, and the controller leadership. The data lives in a
 * {@link ClusterStore} made by the subclass.
 * <p>
 * A CONTROLLER manager, and in ZooKeeper mode also every PARTICIPANT, stands for controller leader
 * (ephemeral /c/CONTROLLER/LEADER). The leader handles /c/CONTROLLER/MESSAGES and, unless a
 * GenericHelixController was registered already, runs one.
 */
public abstract class AbstractHelixManager implements HelixManager
{
  private static final Logger LOG = Logger.getLogger(AbstractHelixManager.class);

  private static class ListenerEntry
  {
    final PropertyType _type;
    final Object _listener;
    volatile boolean _initialized = false;

    ListenerEntry(PropertyType type, Object listener)
    {
      _type = type;
      _listener = listener;
    }
  }

  protected final String _clusterName;
  protected final String _instanceName;
  protected final InstanceType _instanceType;

  private ClusterStore _store;
  private volatile boolean _connected = false;
  private volatile String _sessionId;
  private volatile boolean _leader = false;
  private final List<PreConnectCallback> _preConnectCallbacks = new CopyOnWriteArrayList<PreConnectCallback>();
  private final List<ListenerEntry> _listeners = new CopyOnWriteArrayList<ListenerEntry>();
  private final DefaultMessagingService _messagingService;
  private DefaultMessagingService _controllerMessagingService;
  private final HelixStateMachineEngine _stateMachineEngine;
  private final ParticipantHealthReportCollectorImpl _healthReportCollector;

  protected AbstractHelixManager(String clusterName, String instanceName, InstanceType instanceType)
  {
    _clusterName = clusterName;
    _instanceName = instanceName;
    _instanceType = instanceType;
    String inbox = null;
    if (instanceType == InstanceType.PARTICIPANT)
    {
      inbox = PropertyPathConfig.getPath(PropertyType.MESSAGES, clusterName, instanceName);
    }
    else if (instanceType == InstanceType.CONTROLLER)
    {
      inbox = PropertyPathConfig.getPath(PropertyType.MESSAGES_CONTROLLER, clusterName);
    }
    _messagingService = new DefaultMessagingService(this, inbox);
    _stateMachineEngine = new HelixStateMachineEngine(this);
    _messagingService.registerMessageHandlerFactory(Message.MessageType.STATE_TRANSITION.toString(),
                                                    _stateMachineEngine);
    _healthReportCollector = new ParticipantHealthReportCollectorImpl(this);
  }

  /** makes the store a connection works on */
  protected abstract ClusterStore createClusterStore();

  /** whether a participant also stands for controller leader */
  protected abstract boolean participantLeadsController();

  /**
   * @return the store of the current connection (opened when needed)
   */
  public synchronized ClusterStore getClusterStore()
  {
    if (_store == null)
    {
      _store = createClusterStore();
    }
    return _store;
  }

  @Override
  public synchronized void connect() throws Exception
  {
    if (_connected)
    {
      return;
    }
    ClusterStore store = getClusterStore();
    try
    {
      for (PreConnectCallback callback : _preConnectCallbacks)
      {
        callback.onPreConnect();
      }
    }
    catch (RuntimeException e)
    {
      closeStore();
      throw e;
    }
    _sessionId = store.getSessionId();
    store.setNewSessionCallback(new Runnable()
    {
      @Override
      public void run()
      {
        handleNewSession();
      }
    });
    if (_instanceType == InstanceType.PARTICIPANT)
    {
      joinCluster();
    }
    if (_instanceType != InstanceType.CONTROLLER)
    {
      // a controller takes its messages only while it leads
      _messagingService.start();
    }
    _connected = true;
    // Here a PARTICIPANT also competes for /c/CONTROLLER/LEADER whenever
    // participantLeadsController() is true. In Helix a plain PARTICIPANT never competes; only the
    // controller instance types take part in leader election.
    if (_instanceType == InstanceType.CONTROLLER
        || (_instanceType == InstanceType.PARTICIPANT && participantLeadsController()))
    {
      String controllerPath = PropertyPathConfig.getPath(PropertyType.CONTROLLER, _clusterName);
      store.watch(controllerPath, false, new Runnable()
      {
        @Override
        public void run()
        {
          tryToLead();
        }
      });
      tryToLead();
    }
    for (ListenerEntry entry : _listeners)
    {
      if (!entry._initialized)
      {
        initListener(entry);
      }
    }
    LOG.info(_instanceType + " " + _instanceName + " connected to cluster " + _clusterName + ", session "
        + _sessionId);
  }

  private void joinCluster()
  {
    ClusterStore store = getClusterStore();
    String path = PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, _clusterName, _instanceName);
    LiveInstance liveInstance = new LiveInstance(_instanceName);
    liveInstance.setSessionId(_sessionId);
    while (!store.createEphemeral(path, liveInstance.getRecord()))
    {
      ZNRecord existing = store.get(path);
      if (existing != null && _sessionId.equals(new LiveInstance(existing).getSessionId()))
      {
        break;
      }
      // left by an earlier session of this instance
      LOG.warn("Removing the live instance " + path + " of an earlier session");
      store.remove(path);
    }
    _healthReportCollector.start();
  }

  private synchronized void handleNewSession()
  {
    if (!_connected)
    {
      return;
    }
    LOG.info(_instanceName + " lost its session; rejoining cluster " + _clusterName);
    _stateMachineEngine.reset();
    _sessionId = getClusterStore().getSessionId();
    _leader = false;
    stopLeading();
    if (_instanceType == InstanceType.PARTICIPANT)
    {
      joinCluster();
      _messagingService.processInbox();
    }
    if (_instanceType == InstanceType.CONTROLLER
        || (_instanceType == InstanceType.PARTICIPANT && participantLeadsController()))
    {
      tryToLead();
    }
  }

  private synchronized void tryToLead()
  {
    if (!_connected || _leader)
    {
      return;
    }
    ClusterStore store = getClusterStore();
    String leaderPath = PropertyPathConfig.getPath(PropertyType.LEADER, _clusterName);
    LiveInstance leader = new LiveInstance(_instanceName);
    leader.setSessionId(_sessionId);
    if (!store.createEphemeral(leaderPath, leader.getRecord()))
    {
      return;
    }
    _leader = true;
    LOG.info(_instanceName + " is now the controller of cluster " + _clusterName);
    DefaultMessagingService controllerMessaging = _messagingService;
    if (_instanceType != InstanceType.CONTROLLER)
    {
      _controllerMessagingService = new DefaultMessagingService(
          this, PropertyPathConfig.getPath(PropertyType.MESSAGES_CONTROLLER, _clusterName));
      controllerMessaging = _controllerMessagingService;
    }
    controllerMessaging.registerMessageHandlerFactory(Message.MessageType.SCHEDULER_MSG.toString(),
        new DefaultSchedulerMessageHandlerFactory(this, controllerMessaging));
    controllerMessaging.registerMessageHandlerFactory(
        Message.MessageType.PARTICIPANT_ERROR_REPORT.toString(),
        new DefaultParticipantErrorMessageHandlerFactory(this));
    controllerMessaging.start();

    boolean hasController = false;
    for (ListenerEntry entry : _listeners)
    {
      hasController |= entry._listener instanceof GenericHelixController;
    }
    // The controller made here is registered only for live-instance and ideal-state changes. In
    // Helix the elected leader registers its GenericHelixController for more kinds of change, such
    // as configs and controller messages.
    if (!hasController)
    {
      GenericHelixController controller = new GenericHelixController();
      addListener(PropertyType.LIVEINSTANCES, controller);
      addListener(PropertyType.IDEALSTATES, controller);
    }
  }

  private void stopLeading()
  {
    if (_instanceType == InstanceType.CONTROLLER)
    {
      _messagingService.stop();
    }
    if (_controllerMessagingService != null)
    {
      _controllerMessagingService.stop();
      _controllerMessagingService = null;
    }
  }

  public boolean isLeader()
  {
    return _leader;
  }

  @Override
  public synchronized void disconnect()
  {
    if (!_connected)
    {
      return;
    }
    _connected = false;
    for (ListenerEntry entry : _listeners)
    {
      notifyListener(entry, NotificationContext.Type.FINALIZE);
      entry._initialized = false;
    }
    getClusterStore().unwatchAll();
    _messagingService.stop();
    stopLeading();
    // stopping the messaging resets its factories, the state machine engine too
    _healthReportCollector.stop();
    _leader = false;
    closeStore();
    LOG.info(_instanceType + " " + _instanceName + " disconnected from cluster " + _clusterName);
  }

  private synchronized void closeStore()
  {
    if (_store != null)
    {
      _store.close();
      _store = null;
      onStoreClosed();
    }
  }

  /** lets a subclass drop what it built on the closed store */
  protected void onStoreClosed()
  {
  }

  @Override
  public boolean isConnected()
  {
    return _connected;
  }

  @Override
  public void addIdealStateChangeListener(IdealStateChangeListener listener) throws Exception
  {
    addListener(PropertyType.IDEALSTATES, listener);
  }

  @Override
  public void addLiveInstanceChangeListener(LiveInstanceChangeListener listener) throws Exception
  {
    addListener(PropertyType.LIVEINSTANCES, listener);
  }

  @Override
  public void addExternalViewChangeListener(ExternalViewChangeListener listener) throws Exception
  {
    addListener(PropertyType.EXTERNALVIEW, listener);
  }

  private void addListener(PropertyType type, Object listener)
  {
    ListenerEntry entry = new ListenerEntry(type, listener);
    _listeners.add(entry);
    if (_connected)
    {
      initListener(entry);
    }
  }

  private void initListener(final ListenerEntry entry)
  {
    getClusterStore().watch(PropertyPathConfig.getPath(entry._type, _clusterName),
                            entry._type != PropertyType.LIVEINSTANCES, new Runnable()
    {
      @Override
      public void run()
      {
        if (_connected)
        {
          notifyListener(entry, NotificationContext.Type.CALLBACK);
        }
      }
    });
    entry._initialized = true;
    notifyListener(entry, NotificationContext.Type.INIT);
  }

  private void notifyListener(ListenerEntry entry, NotificationContext.Type type)
  {
    NotificationContext context = new NotificationContext(this);
    context.setType(type);
    synchronized (entry)
    {
      try
      {
        List<ZNRecord> records = new ArrayList<ZNRecord>();
        if (type != NotificationContext.Type.FINALIZE)
        {
          records = getChildRecords(PropertyPathConfig.getPath(entry._type, _clusterName));
        }
        switch (entry._type)
        {
        case IDEALSTATES:
          List<IdealState> idealStates = new ArrayList<IdealState>();
          for (ZNRecord record : records)
          {
            idealStates.add(new IdealState(record));
          }
          ((IdealStateChangeListener) entry._listener).onIdealStateChange(idealStates, context);
          break;
        case LIVEINSTANCES:
          List<LiveInstance> liveInstances = new ArrayList<LiveInstance>();
          for (ZNRecord record : records)
          {
            liveInstances.add(new LiveInstance(record));
          }
          ((LiveInstanceChangeListener) entry._listener).onLiveInstanceChange(liveInstances, context);
          break;
        default:
          List<ExternalView> externalViews = new ArrayList<ExternalView>();
          for (ZNRecord record : records)
          {
            externalViews.add(new ExternalView(record));
          }
          ((ExternalViewChangeListener) entry._listener).onExternalViewChange(externalViews, context);
          break;
        }
      }
      catch (RuntimeException e)
      {
        LOG.error("Listener " + entry._listener + " failed on " + type, e);
      }
    }
  }

  /**
   * @return the records of the children of path (those that have one)
   */
  public List<ZNRecord> getChildRecords(String path)
  {
    ClusterStore store = getClusterStore();
    List<ZNRecord> records = new ArrayList<ZNRecord>();
    for (String child : store.getChildNames(path))
    {
      ZNRecord record = store.get(path + "/" + child);
      if (record != null)
      {
        records.add(record);
      }
    }
    return records;
  }

  @Override
  public void addPreConnectCallback(PreConnectCallback callback)
  {
    _preConnectCallbacks.add(callback);
  }

  @Override
  public String getClusterName()
  {
    return _clusterName;
  }

  @Override
  public String getInstanceName()
  {
    return _instanceName;
  }

  @Override
  public String getSessionId()
  {
    return _sessionId;
  }

  @Override
  public DefaultMessagingService getMessagingService()
  {
    return _messagingService;
  }

  @Override
  public StateMachineEngine getStateMachineEngine()
  {
    return _stateMachineEngine;
  }

  @Override
  public ParticipantHealthReportCollector getHealthReportCollector()
  {
    return _healthReportCollector;
  }
}
