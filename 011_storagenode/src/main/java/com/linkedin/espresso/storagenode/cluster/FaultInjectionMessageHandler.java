/*
 * Handles a fault-injection message by reading its "faultType" simple field and copying it into
 * the task result map. Only the value "fault-shutdown" causes an action: the storage node is shut
 * down, and the result reports success, or failure with the exception text. Any other fault type
 * returns the result with only faultType set. Errors reported by the messaging framework are
 * logged and nothing else happens.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import org.apache.log4j.Logger;

public class FaultInjectionMessageHandler extends MessageHandler
{
    private static final Logger LOG = Logger.getLogger(FaultInjectionMessageHandler.class);

	StorageNode _storageNode;

	public FaultInjectionMessageHandler(StorageNode storageNode, Message message, NotificationContext context)
	{
		super(message, context);
		this._storageNode = storageNode;
	}

	@Override
	public HelixTaskResult handleMessage() throws InterruptedException
	{

		if (LOG.isDebugEnabled())
		{
			LOG.debug("Received the message " + _message.getMsgId());
		}
		HelixTaskResult result = new HelixTaskResult();
		String faultType = _message.getRecord().getSimpleField("faultType");
		result.getTaskResultMap().put("faultType", faultType);

		// Only this one fault type is acted on; for other values, success is never set by this
		// method.
		if (faultType.equals("fault-shutdown"))
		{
			try
			{
				_storageNode.shutdown();
				result.setSuccess(true);
			}
			catch (Exception e)
			{
				result.setMessage(e.toString());
				result.setSuccess(false);
			}
		}

		return result;
	}

	@Override
	public void onError(Exception e, ErrorCode error, ErrorType type)
	{
		LOG.error("Error performing backup. Error Code : " + error.toString() + "; ErrorType: " + type.toString(), e);
	}

}
