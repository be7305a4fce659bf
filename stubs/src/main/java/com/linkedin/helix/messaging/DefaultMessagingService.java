/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging;

import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.manager.ClusterStore;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.HelixStateMachineEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Messaging of one member: sends a copy of a message to each recipient a Criteria selects (into the
 * recipient's MESSAGES), and handles what arrives in its own inbox on a thread pool, with the factory
 * registered for the message type. A message is removed once handled; if the sender waits for a
 * reply, the handler's result goes back as a TASK_REPLY into the inbox named by the sender.
 */
public class DefaultMessagingService implements ClusterMessagingService
{
  private static final Logger LOG = Logger.getLogger(DefaultMessagingService.class);

  /** record field naming the inbox that replies go to */
  public static final String REPLY_PATH = "REPLY_PATH";

  private final AbstractHelixManager _manager;
  private final String _inboxPath;
  private final Map<String, MessageHandlerFactory> _factories = new ConcurrentHashMap<String, MessageHandlerFactory>();
  private final Map<String, AsyncCallback> _callbacks = new ConcurrentHashMap<String, AsyncCallback>();
  private final Set<String> _inProgress = Collections.synchronizedSet(new HashSet<String>());
  private final CriteriaEvaluator _evaluator = new CriteriaEvaluator();
  private ExecutorService _executor;

  /**
   * @param inboxPath where this member's messages arrive; null for members that take none
   */
  public DefaultMessagingService(AbstractHelixManager manager, String inboxPath)
  {
    _manager = manager;
    _inboxPath = inboxPath;
  }

  @Override
  public void registerMessageHandlerFactory(String type, MessageHandlerFactory factory)
  {
    _factories.put(type, factory);
    LOG.info("Registered handler factory for messages of type " + type);
    if (_executor != null)
    {
      processInbox();
    }
  }

  public synchronized void start()
  {
    if (_inboxPath == null || _executor != null)
    {
      return;
    }
    _executor = Executors.newFixedThreadPool(40);
    _manager.getClusterStore().watch(_inboxPath, false, new Runnable()
    {
      @Override
      public void run()
      {
        processInbox();
      }
    });
    processInbox();
  }

  public synchronized void stop()
  {
    if (_executor == null)
    {
      return;
    }
    _executor.shutdownNow();
    _executor = null;
    for (MessageHandlerFactory factory : _factories.values())
    {
      factory.reset();
    }
  }

  /**
   * Handles the messages waiting in the inbox.
   */
  public synchronized void processInbox()
  {
    if (_executor == null)
    {
      return;
    }
    ClusterStore store = _manager.getClusterStore();
    List<String> ids = store.getChildNames(_inboxPath);
    List<Message> messages = new ArrayList<Message>();
    for (String id : ids)
    {
      if (_inProgress.contains(id))
      {
        continue;
      }
      ZNRecord record = store.get(_inboxPath + "/" + id);
      if (record != null)
      {
        messages.add(new Message(record));
      }
    }
    // oldest first
    Collections.sort(messages, new java.util.Comparator<Message>()
    {
      @Override
      public int compare(Message m1, Message m2)
      {
        return Long.compare(m1.getCreateTimeStamp(), m2.getCreateTimeStamp());
      }
    });
    for (Message message : messages)
    {
      final String path = _inboxPath + "/" + message.getRecord().getId();
      String tgtSession = message.getTgtSessionId();
      if (tgtSession != null && !"*".equals(tgtSession) && !tgtSession.equals(_manager.getSessionId()))
      {
        LOG.info("Removing message " + message.getMsgId() + " for an earlier session " + tgtSession);
        store.remove(path);
        continue;
      }
      if (Message.MessageType.TASK_REPLY.toString().equals(message.getMsgType()))
      {
        store.remove(path);
        AsyncCallback callback = _callbacks.get(String.valueOf(message.getCorrelationId()));
        if (callback != null)
        {
          callback.onReply(message);
          if (callback.isDone() || callback.isTimedOut())
          {
            _callbacks.remove(message.getCorrelationId());
          }
        }
        continue;
      }
      final MessageHandlerFactory factory = _factories.get(message.getMsgType());
      if (factory == null || factory instanceof HelixStateMachineEngine
          && !((HelixStateMachineEngine) factory).hasStateModelFactory(message.getStateModelDef()))
      {
        // kept (the controller sees it pending) until a factory for it is registered
        continue;
      }
      final Message task = message;
      _inProgress.add(message.getRecord().getId());
      _executor.submit(new Runnable()
      {
        @Override
        public void run()
        {
          handle(task, factory, path);
        }
      });
    }
  }

  private void handle(Message message, MessageHandlerFactory factory, String path)
  {
    NotificationContext context = new NotificationContext(_manager);
    HelixTaskResult result = new HelixTaskResult();
    MessageHandler handler = null;
    try
    {
      handler = factory.createHandler(message, context);
      if (handler == null)
      {
        result.setMessage("No handler for message " + message.getMsgId());
      }
      else
      {
        result = handler.handleMessage();
      }
    }
    catch (InterruptedException e)
    {
      result.setSuccess(false);
      result.setInterrupted(true);
      result.setException(e);
      handler.onError(e, MessageHandler.ErrorCode.CANCEL, MessageHandler.ErrorType.INTERNAL);
    }
    catch (Exception e)
    {
      LOG.error("Error handling message " + message.getMsgId() + " of type " + message.getMsgType(), e);
      result.setSuccess(false);
      result.setException(e);
      if (handler != null)
      {
        handler.onError(e, MessageHandler.ErrorCode.ERROR, MessageHandler.ErrorType.INTERNAL);
      }
    }
    finally
    {
      _manager.getClusterStore().remove(path);
      _inProgress.remove(message.getRecord().getId());
    }
    String replyPath = message.getRecord().getSimpleField(REPLY_PATH);
    if (message.getCorrelationId() != null && replyPath != null)
    {
      Map<String, String> resultMap = new HashMap<String, String>(result.getTaskResultMap());
      resultMap.put("SUCCESS", String.valueOf(result.isSucess()));
      resultMap.put("INTERRUPTED", String.valueOf(result.isInterrupted()));
      if (result.getException() != null)
      {
        resultMap.put("ERRORINFO", result.getException().toString());
      }
      Message reply = Message.createReplyMessage(message, _manager.getInstanceName(), resultMap);
      _manager.getClusterStore().set(replyPath + "/" + reply.getId(), reply.getRecord());
    }
  }

  @Override
  public int send(Criteria recipientCriteria, Message message, AsyncCallback callbackOnReply, int timeoutMs)
  {
    Map<String, Message> messages = generateMessages(recipientCriteria, message);
    if (messages.isEmpty())
    {
      LOG.info("No recipient for message " + message.getMsgId() + " (" + recipientCriteria + ")");
      return 0;
    }
    if (callbackOnReply != null)
    {
      String correlationId = UUID.randomUUID().toString();
      for (Message m : messages.values())
      {
        m.setCorrelationId(correlationId);
        if (_inboxPath != null)
        {
          m.getRecord().setSimpleField(REPLY_PATH, _inboxPath);
        }
      }
      callbackOnReply.setTimeout(timeoutMs);
      callbackOnReply.setMessagesSent(new ArrayList<Message>(messages.values()));
      _callbacks.put(correlationId, callbackOnReply);
      callbackOnReply.startTimer();
    }
    ClusterStore store = _manager.getClusterStore();
    for (Map.Entry<String, Message> e : messages.entrySet())
    {
      store.set(e.getKey(), e.getValue().getRecord());
    }
    return messages.size();
  }

  @Override
  public int sendAndWait(Criteria recipientCriteria, Message message, AsyncCallback callbackOnReply, int timeoutMs)
  {
    int sent = send(recipientCriteria, message, callbackOnReply, timeoutMs);
    if (sent > 0 && callbackOnReply != null)
    {
      try
      {
        callbackOnReply.waitUntilDoneOrTimedOut(timeoutMs);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    return sent;
  }

  /**
   * @return the copies to send, keyed by the path each is written to
   */
  Map<String, Message> generateMessages(Criteria criteria, Message message)
  {
    Map<String, Message> messages = new LinkedHashMap<String, Message>();
    String clusterName = _manager.getClusterName();
    ClusterStore store = _manager.getClusterStore();
    if (criteria.getRecipientInstanceType() == InstanceType.CONTROLLER)
    {
      if (store.get(PropertyPathConfig.getPath(PropertyType.LEADER, clusterName)) != null)
      {
        Message copy = copy(message);
        copy.setTgtName("CONTROLLER");
        messages.put(PropertyPathConfig.getPath(PropertyType.MESSAGES_CONTROLLER, clusterName) + "/" + copy.getId(),
                     copy);
      }
      return messages;
    }
    Set<String> seen = new HashSet<String>();
    for (Map<String, String> row : _evaluator.evaluateCriteria(criteria, _manager))
    {
      String instance = row.get("instanceName");
      String resource = row.get("resourceName");
      String partition = row.get("partitionName");
      if (criteria.isSelfExcluded() && instance.equals(_manager.getInstanceName())
          || !seen.add(instance + "/" + resource + "/" + partition))
      {
        continue;
      }
      Message copy = copy(message);
      copy.setTgtName(instance);
      if (criteria.isSessionSpecific())
      {
        ZNRecord live = store.get(PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, clusterName, instance));
        if (live == null)
        {
          continue;
        }
        copy.setTgtSessionId(new LiveInstance(live).getSessionId());
      }
      if (resource != null)
      {
        copy.setResourceName(resource);
      }
      if (partition != null)
      {
        copy.setPartitionName(partition);
      }
      String inbox = PropertyPathConfig.getPath(PropertyType.MESSAGES, clusterName, instance);
      messages.put(inbox + "/" + copy.getId(), copy);
    }
    return messages;
  }

  private Message copy(Message message)
  {
    String id = UUID.randomUUID().toString();
    Message copy = new Message(new ZNRecord(message.getRecord(), id));
    copy.getRecord().setSimpleField(Message.Attributes.MSG_ID.toString(), id);
    copy.setSrcName(_manager.getInstanceName());
    copy.setSrcSessionId(_manager.getSessionId());
    if (copy.getTgtSessionId() == null)
    {
      copy.setTgtSessionId("*");
    }
    return copy;
  }
}
