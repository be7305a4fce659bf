// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.model.StatusUpdate;

/**
 * The transition log of participants: record /c/INSTANCES/i/STATUSUPDATES/session/resource/partition has
 * one map field per transition, keyed "&lt;13-digit time&gt; &lt;message id&gt;", with FROM_STATE, TO_STATE,
 * MSG_ID and STATUS (e.g. COMPLETED or ERROR).
 */
public class StatusUpdateUtil
{
  public static final String FROM_STATE = "FROM_STATE";
  public static final String TO_STATE = "TO_STATE";
  public static final String MSG_ID = "MSG_ID";
  public static final String STATUS = "STATUS";

  /** appends one transition to the log of the message's partition */
  public static void logTransition(HelixDataAccessor accessor, String instanceName, String sessionId,
                                   Message message, String status)
  {
    ZNRecord record = new ZNRecord(message.getPartitionName());
    Map<String, String> entry = new TreeMap<String, String>();
    entry.put(FROM_STATE, message.getFromState());
    entry.put(TO_STATE, message.getToState());
    entry.put(MSG_ID, message.getMsgId());
    entry.put(STATUS, status);
    record.setMapField(String.format("%013d %s", System.currentTimeMillis(), message.getMsgId()), entry);
    PropertyKey key = accessor.keyBuilder().stateTransitionStatus(instanceName, sessionId, message.getResourceName(),
                                                                  message.getPartitionName());
    accessor.updateProperty(key, new StatusUpdate(record));
  }

  /** One logged transition. */
  public static class Transition
  {
    private final String _fromState;
    private final String _toState;
    private final String _status;

    public Transition(String fromState, String toState, String status)
    {
      _fromState = fromState;
      _toState = toState;
      _status = status;
    }

    public String getFromState()
    {
      return _fromState;
    }

    public String getToState()
    {
      return _toState;
    }

    public String getStatus()
    {
      return _status;
    }

    @Override
    public String toString()
    {
      return _fromState + "->" + _toState + " " + _status;
    }
  }

  /** The transitions of one partition on one instance, over all its sessions, oldest first. */
  public static class StatusUpdateContents
  {
    private final List<Transition> _transitions;

    private StatusUpdateContents(List<Transition> transitions)
    {
      _transitions = transitions;
    }

    public static StatusUpdateContents getStatusUpdateContents(HelixDataAccessor accessor, String instanceName,
                                                               String resourceName, String partitionName)
    {
      PropertyKey.Builder keyBuilder = accessor.keyBuilder();
      TreeMap<String, Map<String, String>> entries = new TreeMap<String, Map<String, String>>();
      for (String session : accessor.getChildNames(keyBuilder.stateTransitionStatus(instanceName)))
      {
        StatusUpdate update = accessor.getProperty(keyBuilder.stateTransitionStatus(instanceName, session,
                                                                                    resourceName, partitionName));
        if (update != null)
        {
          entries.putAll(update.getRecord().getMapFields());
        }
      }
      List<Transition> transitions = new ArrayList<Transition>();
      for (Map<String, String> entry : entries.values())
      {
        transitions.add(new Transition(entry.get(FROM_STATE), entry.get(TO_STATE), entry.get(STATUS)));
      }
      return new StatusUpdateContents(transitions);
    }

    public List<Transition> getTransitions()
    {
      return _transitions;
    }
  }
}
