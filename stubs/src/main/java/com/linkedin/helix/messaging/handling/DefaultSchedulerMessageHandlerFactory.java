/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging.handling;

import com.linkedin.helix.Criteria;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.messaging.DefaultMessagingService;
import com.linkedin.helix.model.Message;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The controller's handler of SCHEDULER_MSG messages. Such a message carries simple fields "Criteria"
 * (JSON), "TIMEOUT" and "WAIT_ALL", and map field "MessageTemplate" (the simple fields of the message
 * to send). The controller sends the template to every instance the criteria select and records the
 * outcome in /c/CONTROLLER/STATUSUPDATES/SCHEDULER_MSG/&lt;id&gt;: map fields "SentMessageCount"
 * {"MessageCount"}, "Summary" {"TotalMessages": replies so far} and one "MessageResult &lt;id&gt;" per
 * reply. With WAIT_ALL it answers only when every reply is in (or the time-out passed). The reply
 * carries "SchedulerMessageId".
 */
public class DefaultSchedulerMessageHandlerFactory implements MessageHandlerFactory
{
  private static final Logger LOG = Logger.getLogger(DefaultSchedulerMessageHandlerFactory.class);

  public static final String SCHEDULER_MSG_ID = "SchedulerMessageId";

  private final AbstractHelixManager _manager;
  private final DefaultMessagingService _messagingService;

  public DefaultSchedulerMessageHandlerFactory(AbstractHelixManager manager, DefaultMessagingService messagingService)
  {
    _manager = manager;
    _messagingService = messagingService;
  }

  @Override
  public MessageHandler createHandler(Message message, NotificationContext context)
  {
    return new SchedulerMessageHandler(message, context);
  }

  @Override
  public String getMessageType()
  {
    return Message.MessageType.SCHEDULER_MSG.toString();
  }

  @Override
  public void reset()
  {
  }

  private class SchedulerMessageHandler extends MessageHandler
  {
    SchedulerMessageHandler(Message message, NotificationContext context)
    {
      super(message, context);
    }

    @Override
    public HelixTaskResult handleMessage() throws InterruptedException
    {
      HelixTaskResult result = new HelixTaskResult();
      final String schedulerId = _message.getMsgId();
      final String statusPath = PropertyPathConfig.getPath(PropertyType.STATUSUPDATES_CONTROLLER,
          _manager.getClusterName(), Message.MessageType.SCHEDULER_MSG.toString(), schedulerId);
      Criteria criteria;
      try
      {
        criteria = new ObjectMapper().readValue(_message.getRecord().getSimpleField("Criteria"), Criteria.class);
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Bad criteria in scheduler message " + schedulerId, e);
      }
      ZNRecord template = new ZNRecord(UUID.randomUUID().toString());
      template.setSimpleFields(new TreeMap<String, String>(_message.getRecord().getMapField("MessageTemplate")));
      Message message = new Message(template);
      String timeout = _message.getRecord().getSimpleField("TIMEOUT");
      int timeoutMs = timeout == null ? -1 : Integer.parseInt(timeout);

      AsyncCallback callback = new AsyncCallback()
      {
        @Override
        public void onTimeOut()
        {
          LOG.warn("Scheduler message " + schedulerId + " timed out");
        }

        @Override
        public void onReplyMessage(final Message reply)
        {
          final int replies = getMessageReplied().size();
          updateStatus(statusPath, new DataUpdater<ZNRecord>()
          {
            @Override
            public ZNRecord update(ZNRecord record)
            {
              record.setMapField("MessageResult " + reply.getMsgId(), reply.getResultMap());
              record.getMapField("Summary").put("TotalMessages", String.valueOf(replies));
              return record;
            }
          });
        }
      };

      int sent;
      if ("true".equalsIgnoreCase(_message.getRecord().getSimpleField("WAIT_ALL")))
      {
        sent = _messagingService.sendAndWait(criteria, message, callback, timeoutMs);
      }
      else
      {
        sent = _messagingService.send(criteria, message, callback, timeoutMs);
      }
      final int sentCount = sent;
      updateStatus(statusPath, new DataUpdater<ZNRecord>()
      {
        @Override
        public ZNRecord update(ZNRecord record)
        {
          Map<String, String> count = new TreeMap<String, String>();
          count.put("MessageCount", String.valueOf(sentCount));
          record.setMapField("SentMessageCount", count);
          return record;
        }
      });
      LOG.info("Scheduler message " + schedulerId + " sent " + sent + " messages for " + criteria);
      result.getTaskResultMap().put(SCHEDULER_MSG_ID, schedulerId);
      result.setSuccess(true);
      return result;
    }

    private void updateStatus(String statusPath, final DataUpdater<ZNRecord> updater)
    {
      final String id = _message.getMsgId();
      _manager.getClusterStore().update(statusPath, new DataUpdater<ZNRecord>()
      {
        @Override
        public ZNRecord update(ZNRecord currentData)
        {
          ZNRecord record = currentData == null ? new ZNRecord(id) : currentData;
          if (record.getMapField("Summary") == null)
          {
            Map<String, String> summary = new TreeMap<String, String>();
            summary.put("TotalMessages", "0");
            record.setMapField("Summary", summary);
          }
          return updater.update(record);
        }
      });
    }

    @Override
    public void onError(Exception e, ErrorCode code, ErrorType type)
    {
      LOG.error("Cannot handle scheduler message " + _message.getMsgId(), e);
    }
  }
}
