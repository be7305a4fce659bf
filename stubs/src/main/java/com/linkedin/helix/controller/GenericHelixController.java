/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.controller;

import com.linkedin.helix.IdealStateChangeListener;
import com.linkedin.helix.LiveInstanceChangeListener;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.manager.ClusterStore;
import com.linkedin.helix.model.CurrentState;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The cluster controller. On every ideal-state or live-instance change, and at least every
 * {@link #INTERVAL_MS} ms while its manager leads, it compares each partition's ideal state with the
 * current states of the live instances and sends STATE_TRANSITION messages that move each replica one
 * step along its state model (OFFLINE - SLAVE - MASTER, OFFLINE - STANDBY - LEADER, OFFLINE - ONLINE,
 * OFFLINE - MASTER for STORAGE_DEFAULT_SM_SCHEMATA;
 * OFFLINE - DROPPED for replicas no longer wanted; ERROR - OFFLINE only on the way out). Replicas are
 * demoted before another is promoted, so a partition has at most one MASTER (LEADER). Disabled
 * instances and partitions go OFFLINE; in AUTO mode a SLAVE takes over a MASTER that is gone. The
 * external view is rebuilt from the current states.
 */
public class GenericHelixController implements IdealStateChangeListener, LiveInstanceChangeListener
{
  private static final Logger LOG = Logger.getLogger(GenericHelixController.class);

  public static final long INTERVAL_MS = 200;
  public static final String OFFLINE = "OFFLINE";
  public static final String DROPPED = "DROPPED";
  public static final String ERROR = "ERROR";

  private volatile AbstractHelixManager _manager;
  private Thread _thread;
  private boolean _triggered = false;

  @Override
  public void onIdealStateChange(List<IdealState> idealState, NotificationContext changeContext)
  {
    onChange(changeContext);
  }

  @Override
  public void onLiveInstanceChange(List<LiveInstance> liveInstances, NotificationContext changeContext)
  {
    onChange(changeContext);
  }

  /**
   * Both listener callbacks end here. The Helix controller also registers for current-state,
   * message and config changes. This stub hears only these two and notices any other change
   * through its polling loop.
   */
  private synchronized void onChange(NotificationContext context)
  {
    if (context.getType() == NotificationContext.Type.FINALIZE)
    {
      if (_thread != null)
      {
        _thread.interrupt();
        _thread = null;
      }
      return;
    }
    _manager = (AbstractHelixManager) context.getManager();
    if (_thread == null)
    {
      _thread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          loop(Thread.currentThread());
        }
      }, "GenericHelixController-" + _manager.getClusterName());
      _thread.setDaemon(true);
      _thread.start();
    }
    _triggered = true;
    notifyAll();
  }

  private void loop(Thread self)
  {
    while (true)
    {
      synchronized (this)
      {
        if (_thread != self)
        {
          return;
        }
        if (!_triggered)
        {
          try
          {
            wait(INTERVAL_MS);
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
        _triggered = false;
      }
      AbstractHelixManager manager = _manager;
      try
      {
        if (manager.isConnected() && manager.isLeader())
        {
          run(manager);
        }
      }
      catch (RuntimeException e)
      {
        LOG.error("Controller run failed", e);
      }
    }
  }

  /** the states of a state model, from the bottom */
  static List<String> getStateLadder(String stateModelDef)
  {
    // The states are picked here by matching the model's name. Helix instead reads the state model
    // definition stored in the cluster, with its own states, counts and transitions.
    if (stateModelDef != null && stateModelDef.contains("LeaderStandby"))
    {
      return Arrays.asList(OFFLINE, "STANDBY", "LEADER");
    }
    if (stateModelDef != null && stateModelDef.contains("OnlineOffline"))
    {
      return Arrays.asList(OFFLINE, "ONLINE");
    }
    if ("STORAGE_DEFAULT_SM_SCHEMATA".equals(stateModelDef))
    {
      // the storage nodes' schemata resource: OFFLINE - MASTER
      return Arrays.asList(OFFLINE, "MASTER");
    }
    return Arrays.asList(OFFLINE, "SLAVE", "MASTER");
  }

  /**
   * @return the next state on the way from current to target, or null when there is none to take
   */
  static String nextState(String current, String target, List<String> ladder)
  {
    if (current.equals(target))
    {
      return null;
    }
    if (ERROR.equals(current))
    {
      return OFFLINE.equals(target) || DROPPED.equals(target) ? OFFLINE : null;
    }
    int from = ladder.indexOf(current);
    if (from < 0)
    {
      return null;
    }
    if (DROPPED.equals(target))
    {
      return from == 0 ? DROPPED : ladder.get(from - 1);
    }
    int to = ladder.indexOf(target);
    if (to < 0)
    {
      return null;
    }
    return ladder.get(to > from ? from + 1 : from - 1);
  }

  /**
   * @return instance -&gt; wanted state of a partition, on the live instances
   */
  static Map<String, String> computeTarget(IdealState idealState, String partition, Map<String, String> liveSessions,
                                           Map<String, InstanceConfig> configs, List<String> ladder)
  {
    Map<String, String> target = new LinkedHashMap<String, String>();
    // The partition's map field gives the wanted states here in every mode. In Helix's AUTO mode,
    // states come from the preference list and the state model's counts, and only CUSTOMIZED mode
    // follows this map.
    Map<String, String> wanted = idealState == null ? null : idealState.getInstanceStateMap(partition);
    if (wanted == null)
    {
      return target;
    }
    String top = ladder.get(ladder.size() - 1);
    boolean topLost = false;
    for (Map.Entry<String, String> e : wanted.entrySet())
    {
      String instance = e.getKey();
      InstanceConfig config = configs.get(instance);
      if (!liveSessions.containsKey(instance))
      {
        topLost |= top.equals(e.getValue());
      }
      else if (config != null
          && (!config.getInstanceEnabled() || !config.getInstanceEnabledForPartition(partition)))
      {
        topLost |= top.equals(e.getValue());
        target.put(instance, OFFLINE);
      }
      else
      {
        target.put(instance, e.getValue());
      }
    }
    if (topLost && ladder.size() > 2
        && idealState.getIdealStateMode() != IdealState.IdealStateModeProperty.CUSTOMIZED)
    {
      List<String> order = idealState.getPreferenceList(partition);
      if (order == null)
      {
        order = new ArrayList<String>(wanted.keySet());
      }
      for (String instance : order)
      {
        if (ladder.get(1).equals(target.get(instance)))
        {
          target.put(instance, top);
          break;
        }
      }
    }
    return target;
  }

  /**
   * One pass: sends the transitions that can be taken now and writes the external views.
   */
  void run(AbstractHelixManager manager)
  {
    ClusterStore store = manager.getClusterStore();
    String cluster = manager.getClusterName();

    Map<String, String> liveSessions = new TreeMap<String, String>();
    for (ZNRecord record : manager.getChildRecords(PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, cluster)))
    {
      liveSessions.put(record.getId(), new LiveInstance(record).getSessionId());
    }
    Map<String, InstanceConfig> configs = new HashMap<String, InstanceConfig>();
    for (String instance : liveSessions.keySet())
    {
      ZNRecord record = store.get(PropertyPathConfig.getPath(PropertyType.CONFIGS, cluster, "PARTICIPANT", instance));
      if (record != null)
      {
        configs.put(instance, new InstanceConfig(record));
      }
    }
    // pending transitions first: a transition whose message is gone has its current state written
    Map<String, Message> pending = new HashMap<String, Message>();
    for (Map.Entry<String, String> live : liveSessions.entrySet())
    {
      for (ZNRecord record : manager.getChildRecords(PropertyPathConfig.getPath(PropertyType.MESSAGES, cluster, live.getKey())))
      {
        Message message = new Message(record);
        if (Message.MessageType.STATE_TRANSITION.toString().equals(message.getMsgType())
            && live.getValue().equals(message.getTgtSessionId()))
        {
          pending.put(live.getKey() + "/" + message.getResourceName() + "/" + message.getPartitionName(), message);
        }
      }
    }
    // resource -> partition -> instance -> state
    Map<String, Map<String, Map<String, String>>> currentStates = new TreeMap<String, Map<String, Map<String, String>>>();
    Map<String, String> stateModelDefs = new HashMap<String, String>();
    for (Map.Entry<String, String> live : liveSessions.entrySet())
    {
      String path = PropertyPathConfig.getPath(PropertyType.CURRENTSTATES, cluster, live.getKey(), live.getValue());
      for (ZNRecord record : manager.getChildRecords(path))
      {
        CurrentState currentState = new CurrentState(record);
        stateModelDefs.put(currentState.getResourceName(), currentState.getStateModelDefRef());
        for (Map.Entry<String, String> e : currentState.getPartitionStateMap().entrySet())
        {
          getOrMake(getOrMake(currentStates, currentState.getResourceName()), e.getKey()).put(live.getKey(), e.getValue());
        }
      }
    }
    Map<String, IdealState> idealStates = new TreeMap<String, IdealState>();
    for (ZNRecord record : manager.getChildRecords(PropertyPathConfig.getPath(PropertyType.IDEALSTATES, cluster)))
    {
      idealStates.put(record.getId(), new IdealState(record));
    }

    Set<String> resources = new TreeSet<String>(idealStates.keySet());
    resources.addAll(currentStates.keySet());
    for (String resource : resources)
    {
      IdealState idealState = idealStates.get(resource);
      String stateModelDef = idealState != null ? idealState.getStateModelDefRef() : stateModelDefs.get(resource);
      List<String> ladder = getStateLadder(stateModelDef);
      String top = ladder.get(ladder.size() - 1);
      Map<String, Map<String, String>> current = getOrMake(currentStates, resource);
      Set<String> partitions = new TreeSet<String>(current.keySet());
      if (idealState != null)
      {
        partitions.addAll(idealState.getPartitionSet());
      }
      for (String partition : partitions)
      {
        Map<String, String> target = computeTarget(idealState, partition, liveSessions, configs, ladder);
        Map<String, String> states = getOrMake(current, partition);
        Set<String> instances = new LinkedHashSet<String>(target.keySet());
        instances.addAll(states.keySet());
        for (String instance : instances)
        {
          String from = states.containsKey(instance) ? states.get(instance) : OFFLINE;
          String to = target.containsKey(instance) ? target.get(instance) : DROPPED;
          String key = instance + "/" + resource + "/" + partition;
          String next = nextState(from, to, ladder);
          if (next == null || pending.containsKey(key) || (!states.containsKey(instance) && DROPPED.equals(to)))
          {
            continue;
          }
          if (next.equals(top) && ladder.size() > 2 && hasOther(instance, top, states, pending, resource, partition))
          {
            // the one in the top state steps down first
            continue;
          }
          Message message = new Message(Message.MessageType.STATE_TRANSITION, UUID.randomUUID().toString());
          message.setSrcName(manager.getInstanceName());
          message.setSrcSessionId(manager.getSessionId());
          message.setTgtName(instance);
          message.setTgtSessionId(liveSessions.get(instance));
          message.setResourceName(resource);
          message.setPartitionName(partition);
          message.setFromState(from);
          message.setToState(next);
          message.setStateModelDef(stateModelDef);
          LOG.info("Sending " + resource + " " + partition + " " + from + "->" + next + " to " + instance);
          store.set(PropertyPathConfig.getPath(PropertyType.MESSAGES, cluster, instance, message.getId()), message.getRecord());
          pending.put(key, message);
        }
      }
      updateExternalView(store, cluster, resource, idealState, current);
    }
    String viewsPath = PropertyPathConfig.getPath(PropertyType.EXTERNALVIEW, cluster);
    for (String view : store.getChildNames(viewsPath))
    {
      if (!resources.contains(view))
      {
        store.remove(viewsPath + "/" + view);
      }
    }
  }

  private static boolean hasOther(String instance, String top, Map<String, String> states, Map<String, Message> pending,
                                  String resource, String partition)
  {
    for (Map.Entry<String, String> e : states.entrySet())
    {
      if (!e.getKey().equals(instance) && top.equals(e.getValue()))
      {
        return true;
      }
    }
    for (Message message : pending.values())
    {
      if (resource.equals(message.getResourceName()) && partition.equals(message.getPartitionName())
          && !instance.equals(message.getTgtName()) && top.equals(message.getToState()))
      {
        return true;
      }
    }
    return false;
  }

  private static void updateExternalView(ClusterStore store, String cluster, String resource, IdealState idealState,
                                         Map<String, Map<String, String>> current)
  {
    String path = PropertyPathConfig.getPath(PropertyType.EXTERNALVIEW, cluster, resource);
    ExternalView view = new ExternalView(resource);
    for (Map.Entry<String, Map<String, String>> e : current.entrySet())
    {
      if (!e.getValue().isEmpty())
      {
        view.setStateMap(e.getKey(), new TreeMap<String, String>(e.getValue()));
      }
    }
    if (idealState == null && view.getRecord().getMapFields().isEmpty())
    {
      store.remove(path);
      return;
    }
    if (!view.getRecord().equals(store.get(path)))
    {
      store.set(path, view.getRecord());
    }
  }

  private static <V> Map<String, V> getOrMake(Map<String, Map<String, V>> map, String key)
  {
    Map<String, V> value = map.get(key);
    if (value == null)
    {
      value = new TreeMap<String, V>();
      map.put(key, value);
    }
    return value;
  }
}
