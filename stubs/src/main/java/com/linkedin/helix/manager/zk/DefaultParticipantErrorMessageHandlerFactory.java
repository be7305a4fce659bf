/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.manager.zk;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.Message;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

/**
 * The controller's handler of PARTICIPANT_ERROR_REPORT messages: by the message field "ActionOnError"
 * it disables the sending instance, or the message's partition on that instance, in its instance config.
 */
public class DefaultParticipantErrorMessageHandlerFactory implements MessageHandlerFactory
{
  private static final Logger LOG = Logger.getLogger(DefaultParticipantErrorMessageHandlerFactory.class);

  public static final String ACTION_KEY = "ActionOnError";

  public enum ActionOnError
  {
    DISABLE_PARTITION,
    DISABLE_INSTANCE
  }

  private final AbstractHelixManager _manager;

  public DefaultParticipantErrorMessageHandlerFactory(AbstractHelixManager manager)
  {
    _manager = manager;
  }

  @Override
  public MessageHandler createHandler(Message message, NotificationContext context)
  {
    return new MessageHandler(message, context)
    {
      @Override
      public HelixTaskResult handleMessage() throws InterruptedException
      {
        HelixTaskResult result = new HelixTaskResult();
        final ActionOnError action = ActionOnError.valueOf(_message.getRecord().getSimpleField(ACTION_KEY));
        final String partition = _message.getPartitionName();
        String instance = _message.getSrcName();
        LOG.info("Participant " + instance + " reports an error: " + action + " " + (partition == null ? "" : partition));
        String path = PropertyPathConfig.getPath(PropertyType.CONFIGS, _manager.getClusterName(), "PARTICIPANT", instance);
        if (_manager.getClusterStore().get(path) == null)
        {
          result.setMessage("No instance config for " + instance);
          return result;
        }
        _manager.getClusterStore().update(path, new DataUpdater<ZNRecord>()
        {
          @Override
          public ZNRecord update(ZNRecord currentData)
          {
            InstanceConfig config = new InstanceConfig(currentData);
            if (action == ActionOnError.DISABLE_INSTANCE)
            {
              config.setInstanceEnabled(false);
            }
            else
            {
              config.setInstanceEnabledForPartition(partition, false);
            }
            return config.getRecord();
          }
        });
        result.setSuccess(true);
        return result;
      }

      @Override
      public void onError(Exception e, ErrorCode code, ErrorType type)
      {
        LOG.error("Cannot handle error report " + _message.getMsgId(), e);
      }
    };
  }

  @Override
  public String getMessageType()
  {
    return Message.MessageType.PARTICIPANT_ERROR_REPORT.toString();
  }

  @Override
  public void reset()
  {
  }
}
