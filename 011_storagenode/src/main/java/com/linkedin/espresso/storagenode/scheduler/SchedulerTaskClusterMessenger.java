/*
 * Starts an on-demand task on a remote cluster node through Helix messaging, then polls it until
 * it finishes. sendUtilitySchedulerMessage sends one request with subtype "scheduleNow" or
 * "scheduleNext". It then sends a "getStatus" message about once a second and reads a "StatusCode"
 * field from each reply's result map. It stops on a COMPLETE reply, when every sent message draws
 * an unrecognised code, or when the configured timeout runs out. isRemoteTaskInProgress sends a
 * single getStatus probe. Each send uses a fresh response handler that collects replies, and
 * timeout placeholders, into a list.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class SchedulerTaskClusterMessenger
{
  private final ClusterMessagingService _messagingService;
  public static final Logger LOG = Logger.getLogger(SchedulerTaskClusterMessenger.class);
  /**
   * Wait in milliseconds passed to each sendAndWait call, separate from _timeoutMillis, which
   * bounds the whole polling loop.
   */
  private static final int MESSAGE_SEND_TIMEOUT = 10000;
  /**
   * Overall time budget for the status loop in sendUtilitySchedulerMessage.
   */
  private final long  _timeoutMillis;

  public SchedulerTaskClusterMessenger(ClusterMessagingService msgService, long timeoutMillis)
  {
    _messagingService = msgService;
    _timeoutMillis = timeoutMillis;
  }

  /**
   * Blocks the caller until the remote task completes: it returns normally only on a COMPLETE
   * reply and otherwise throws SchedulerMessagingException. recipientCriteria chooses the target;
   * partition appears only in log and error text.
   */
  public void sendUtilitySchedulerMessage(Partition partition, Criteria recipientCriteria, String messageType, boolean runNow) throws SchedulerMessagingException
  {
    // Setup and send Remote On-Demand Request
    Message runTaskRequest = new Message(messageType, UUID.randomUUID().toString());
    // runNow selects which subtype the remote side receives.
    runTaskRequest.setMsgSubType(runNow ? "scheduleNow" : "scheduleNext");
    runTaskRequest.setMsgState(Message.MessageState.NEW);

    OnDemandTaskMessageResponseHandler runTaskResponseHandler = new OnDemandTaskMessageResponseHandler(messageType);
    // The returned count is the number of messages sent; zero means no recipient matched the
    // criteria.
    int messagesSent = _messagingService.sendAndWait(recipientCriteria, runTaskRequest, runTaskResponseHandler, MESSAGE_SEND_TIMEOUT);
    LOG.info("Number of " + messageType + " Messages sent: " + messagesSent + " (expect 1)");
    
    if(messagesSent == 0)
      throw new SchedulerMessagingException("Cannot find a " + recipientCriteria.getPartitionState() + " partition for " + partition);
    
    // If the handler's onTimeOut is called it adds a placeholder message, so a non-empty list does
    // not by itself mean the node answered.
    List<AtomicReference<Message>> receivedCodes = runTaskResponseHandler.getResponses();
    if(receivedCodes == null || receivedCodes.size() == 0)
      throw new SchedulerMessagingException("Did not receive any response for the sent " + messageType + " messages for partition " + partition + " and message type " + messageType);

    LOG.info("Remote on-demand " + messageType + " started successfully on behalf of partition " + partition + " and message type " + messageType + ". MessageCode: "+ receivedCodes);

    // Send Message to check Remote Status of On-Demand request, check results.
    long expirationTime  = System.currentTimeMillis() + _timeoutMillis;
    // The deadline is checked only at the top of each pass, so a pass that starts just before it
    // can still spend the send wait plus the one-second sleep.
    while(System.currentTimeMillis() < expirationTime)
    {
      //Construct a Handler
      OnDemandTaskMessageResponseHandler getStatusResponseHandler = new OnDemandTaskMessageResponseHandler(messageType);

      //setup and send a GetStatus Message
      Message getStatusRequest = new Message(messageType, UUID.randomUUID().toString());
      getStatusRequest.setMsgSubType("getStatus");
      getStatusRequest.setMsgState(Message.MessageState.NEW);

      //send the the message and wait for response
      messagesSent = _messagingService.sendAndWait(recipientCriteria, getStatusRequest, getStatusResponseHandler, MESSAGE_SEND_TIMEOUT);
      List<AtomicReference<Message>> responses = getStatusResponseHandler.getResponses();
      
      //Check for response
      if(responses == null || responses.size() == 0)
        throw new SchedulerMessagingException("Did not receive any response for the sent " + messageType + " messages " + partition);
      
      //Check Messages sent
      if(messagesSent == 0)
        throw new SchedulerMessagingException("Cannot find a " + recipientCriteria.getPartitionState() + " partition for " + partition);

      // Counts replies whose StatusCode is present but is none of COMPLETE, INPROGRESS or
      // NOT_STARTED. Replies without a StatusCode field are skipped and not counted.
      int numIncorrectStatusCodesReceived = 0; 
      for ( AtomicReference<Message> response : responses )
      {
        //Parse the response for the message
        Map<String,String> responseFields =  (response != null ?  response.get().getResultMap() : null);

        //check for non null response
        if (responseFields != null && responseFields.containsKey("StatusCode"))
        {
          String status = responseFields.get("StatusCode");
          // One COMPLETE reply from any recipient ends the wait successfully.
          if (SchedulerTask.StatusCode.COMPLETE.toString().equals(status))
          {
            //received COMPLETE status, job done.
            LOG.info("Remote on-demand " + messageType + " successfully completed on behalf of partition " + partition + " message type " + messageType +
                ". GetStatus message returned COMPLETE status.");
            return;
          }
          else if(SchedulerTask.StatusCode.INPROGRESS.toString().equals(status) || SchedulerTask.StatusCode.NOT_STARTED.toString().equals(status))
          {
            LOG.debug("Remote on-demand " + messageType + " status as returned by GetStatus message is " + status);
          }
          else
          {
            numIncorrectStatusCodesReceived++;
            LOG.error("Incorrect Status Code received on Status Message for partition " + partition + " and message type " + messageType + " with response \"" + status + "\". Status: " + status);
          }
        }
      }
      
      //There was no valid response to the status message check for bailout
      if ( numIncorrectStatusCodesReceived == messagesSent)
      {
        throw new SchedulerMessagingException("Number of Incorrect StatusCodes Received == Num Of Messages sent. No hope of finish the OnDemand task for " + messageType +" now.");
      }
      
      //No success code received, wait for a while and retry.
      try
      {
        LOG.info("Awaiting completion of remote on-demand " + messageType + " of partition " + partition + " message type " + messageType);
        // Poll interval. An interrupt is logged and the loop keeps going.
        Thread.sleep(1000); //Sleep for 1 sec to check again.
      }
      catch (InterruptedException e)
      {
        LOG.warn("InterruptedException while awaiting completion of remote on-demand " + messageType + " of partition " + partition + " message type " + messageType, e);
      }


    }//endof waiting runloop

    //Reached Local time out. On-demand Utility Request failed.
    throw new SchedulerMessagingException("Remote on-demand " + messageType + " FAILED due to local timeout on behalf of partition " + "" + partition + " after waiting for " + _timeoutMillis + " milliseconds.");
  }

  /**
   * Single probe with no retry; returns false when nothing was sent or no reply came back.
   */
  public boolean isRemoteTaskInProgress(Partition partition, Criteria recipientCriteria, String messageType)
  {
    OnDemandTaskMessageResponseHandler getStatusResponseHandler = new OnDemandTaskMessageResponseHandler(messageType);

    //setup and send a GetStatus Message
    Message getStatusRequest = new Message(messageType, UUID.randomUUID().toString());
    getStatusRequest.setMsgSubType("getStatus");
    getStatusRequest.setMsgState(Message.MessageState.NEW);

    //send the the message and wait for response
    int messagesSent = _messagingService.sendAndWait(recipientCriteria, getStatusRequest, getStatusResponseHandler, MESSAGE_SEND_TIMEOUT);
    List<AtomicReference<Message>> responses = getStatusResponseHandler.getResponses();
    
    //Check Messages sent and response
    if(messagesSent == 0 || responses == null || responses.size() == 0)
      return false;


    for ( AtomicReference<Message> response : responses )
    {
      if(response == null) continue;//NOSONAR

      //Parse the response for the message
      Map<String,String> responseFields =  response.get().getResultMap();

      //check for non null response and see if some task running.
      if (responseFields != null && responseFields.containsKey("StatusCode")
          && SchedulerTask.StatusCode.INPROGRESS.name().equals(responseFields.get("StatusCode")))
      {
        LOG.info("Remote " + messageType + " already in progress on behalf of partition " + partition +
            ". GetStatus message returned INPROGRESS status.");
        if(responseFields.containsKey("CompletionPercentage"))
        {
          String percentageProgress = responseFields.get("CompletionPercentage");
          if (percentageProgress != null
              && (Double.parseDouble(percentageProgress) == 0))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Collects the replies to one sendAndWait call. Adding and reading share the handler's lock, and
   * getResponses hands back the list itself rather than a copy.
   */
  class OnDemandTaskMessageResponseHandler extends AsyncCallback
  {
    private final List<AtomicReference<Message>> _references = new ArrayList<AtomicReference<Message>>();
    private final String _msgType;

    public OnDemandTaskMessageResponseHandler(String msgType)
    {
      _msgType = msgType;
    }

    @Override
    public synchronized void onTimeOut()
    {
      // A timeout is stored as a message of the same type with id "Timeout", so it counts toward
      // the response list.
      _references.add(new AtomicReference<Message>(new Message(_msgType, "Timeout")));
      LOG.warn("Received timeout");
    }

    @Override
    public synchronized void onReplyMessage(Message message)
    {
      _references.add(new AtomicReference<Message>(message));
      LOG.info("Received Message: " + message);
    }

    public synchronized List<AtomicReference<Message>> getResponses()
    {
      return _references;
    }

  }

}
