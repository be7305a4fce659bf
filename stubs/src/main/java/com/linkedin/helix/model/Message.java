// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/**
 * A message between cluster members, kept in /c/INSTANCES/&lt;target&gt;/MESSAGES/&lt;id&gt; (or
 * /c/CONTROLLER/MESSAGES/&lt;id&gt;). Replies carry the handler's result in map field MESSAGE_RESULT.
 */
public class Message extends HelixProperty
{
  public enum MessageType
  {
    STATE_TRANSITION, SCHEDULER_MSG, USER_DEFINE_MSG, CONTROLLER_MSG, TASK_REPLY, NO_OP, PARTICIPANT_ERROR_REPORT
  }

  public enum MessageState
  {
    NEW, READ, UNPROCESSABLE
  }

  public enum Attributes
  {
    MSG_ID, SRC_SESSION_ID, TGT_SESSION_ID, SRC_NAME, TGT_NAME, MSG_STATE, PARTITION_NAME, RESOURCE_NAME,
    FROM_STATE, TO_STATE, STATE_MODEL_DEF, CREATE_TIMESTAMP, MSG_TYPE, MSG_SUBTYPE, CORRELATION_ID,
    MESSAGE_RESULT, EXECUTE_SESSION_ID
  }

  public Message(MessageType type, String msgId)
  {
    this(type.toString(), msgId);
  }

  public Message(String type, String msgId)
  {
    super(msgId);
    setSimple(Attributes.MSG_TYPE, type);
    setSimple(Attributes.MSG_ID, msgId);
    setMsgState(MessageState.NEW);
    setSimple(Attributes.CREATE_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
  }

  public Message(ZNRecord record)
  {
    super(record);
  }

  private String getSimple(Attributes attr)
  {
    return _record.getSimpleField(attr.toString());
  }

  private void setSimple(Attributes attr, String value)
  {
    _record.setSimpleField(attr.toString(), value);
  }

  /** A reply to the given message, addressed back to its source, carrying the result map. */
  public static Message createReplyMessage(Message srcMessage, String instanceName, Map<String, String> taskResultMap)
  {
    Message reply = new Message(MessageType.TASK_REPLY, UUID.randomUUID().toString());
    reply.setCorrelationId(srcMessage.getCorrelationId());
    reply.setSrcName(instanceName);
    reply.setTgtName(srcMessage.getSrcName());
    reply.setTgtSessionId("*");
    reply.setResultMap(taskResultMap);
    return reply;
  }

  public String getMsgId()
  {
    return getSimple(Attributes.MSG_ID);
  }

  public String getId()
  {
    return getMsgId() != null ? getMsgId() : _record.getId();
  }

  public String getMsgType()
  {
    return getSimple(Attributes.MSG_TYPE);
  }

  public String getMsgSubType()
  {
    return getSimple(Attributes.MSG_SUBTYPE);
  }

  public void setMsgSubType(String subType)
  {
    setSimple(Attributes.MSG_SUBTYPE, subType);
  }

  public MessageState getMsgState()
  {
    String s = getSimple(Attributes.MSG_STATE);
    return s == null ? null : MessageState.valueOf(s);
  }

  public void setMsgState(MessageState state)
  {
    setSimple(Attributes.MSG_STATE, state.toString());
  }

  public String getPartitionName()
  {
    return getSimple(Attributes.PARTITION_NAME);
  }

  public void setPartitionName(String partitionName)
  {
    setSimple(Attributes.PARTITION_NAME, partitionName);
  }

  public String getResourceName()
  {
    return getSimple(Attributes.RESOURCE_NAME);
  }

  public void setResourceName(String resourceName)
  {
    setSimple(Attributes.RESOURCE_NAME, resourceName);
  }

  public String getFromState()
  {
    return getSimple(Attributes.FROM_STATE);
  }

  public void setFromState(String state)
  {
    setSimple(Attributes.FROM_STATE, state);
  }

  public String getToState()
  {
    return getSimple(Attributes.TO_STATE);
  }

  public void setToState(String state)
  {
    setSimple(Attributes.TO_STATE, state);
  }

  public String getStateModelDef()
  {
    return getSimple(Attributes.STATE_MODEL_DEF);
  }

  public void setStateModelDef(String stateModelDef)
  {
    setSimple(Attributes.STATE_MODEL_DEF, stateModelDef);
  }

  public String getTgtSessionId()
  {
    return getSimple(Attributes.TGT_SESSION_ID);
  }

  /** "*" = any session of the target */
  public void setTgtSessionId(String sessionId)
  {
    setSimple(Attributes.TGT_SESSION_ID, sessionId);
  }

  public String getSrcSessionId()
  {
    return getSimple(Attributes.SRC_SESSION_ID);
  }

  public void setSrcSessionId(String sessionId)
  {
    setSimple(Attributes.SRC_SESSION_ID, sessionId);
  }

  public String getTgtName()
  {
    return getSimple(Attributes.TGT_NAME);
  }

  public void setTgtName(String tgtName)
  {
    setSimple(Attributes.TGT_NAME, tgtName);
  }

  public String getSrcName()
  {
    return getSimple(Attributes.SRC_NAME);
  }

  public void setSrcName(String srcName)
  {
    setSimple(Attributes.SRC_NAME, srcName);
  }

  public String getCorrelationId()
  {
    return getSimple(Attributes.CORRELATION_ID);
  }

  public void setCorrelationId(String correlationId)
  {
    setSimple(Attributes.CORRELATION_ID, correlationId);
  }

  public long getCreateTimeStamp()
  {
    String t = getSimple(Attributes.CREATE_TIMESTAMP);
    return t == null ? 0 : Long.parseLong(t);
  }

  /** the handler's result carried by a reply; empty when none */
  public Map<String, String> getResultMap()
  {
    Map<String, String> map = _record.getMapField(Attributes.MESSAGE_RESULT.toString());
    return map == null ? new TreeMap<String, String>() : map;
  }

  public void setResultMap(Map<String, String> resultMap)
  {
    _record.setMapField(Attributes.MESSAGE_RESULT.toString(), resultMap);
  }
}
