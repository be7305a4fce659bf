/*
 * Registers for the FAULT_INJECTION message type, passing null as the base class's first argument,
 * and creates one FaultInjectionMessageHandler per message, each bound to the same storage node. A
 * message whose type differs from MSG_TYPE gets null instead of a handler.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import org.testng.log4testng.Logger;

public class FaultInjectionMessageHandlerFactory extends MessageHandlerFactoryBase
{
    private static final Logger LOG = Logger.getLogger(FaultInjectionMessageHandlerFactory.class);
    public static String MSG_TYPE = FAULT_INJECTION;

	StorageNode _storageNode;

	public FaultInjectionMessageHandlerFactory(StorageNode storageNode)
	{
		super(null, MSG_TYPE);

		_storageNode = storageNode;
	}

	@Override
	public MessageHandler createHandler(Message message, NotificationContext context)
    {
	    if (LOG.isDebugEnabled()) LOG.debug("Creating handler for message " + message.getMsgId());
		if (message.getMsgType().equals(MSG_TYPE))
		{
			return new FaultInjectionMessageHandler(_storageNode, message, context);
		}
		return null;
	}
}
