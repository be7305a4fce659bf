/*
 * Handles a Helix message announcing that a db, table or document schema was created or deleted,
 * and blocks until this node sees the change or a timeout passes. keyParts (a JSON string array),
 * schemaType and operationType are read from simple fields of the message record. First the schema
 * retriever is polled until the schema appears or disappears. Then, for a db whose rebalance
 * setting applies, the handler waits for Helix state to converge. For a table, it waits on each
 * partition this node masters until the storage engine table, and the search index when needed,
 * exist or are gone. Timeouts and exceptions produce a failed result instead of being thrown.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.index.SearchIndex;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.Message;

import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SchemaOperationMessageHandler extends MessageHandler {

  private static final Logger LOG = Logger.getLogger(SchemaOperationMessageHandler.class);
  /**
   * Poll interval in milliseconds between checks.
   */
  private static final int SLEEP_TIME = 100;
  private final StorageNode _storageNode;
  private final SchemaRetriever _schemaRetriever;
  private final ObjectMapper _mapper;
  /**
   * Timeout in milliseconds. It applies afresh to each waiting phase and to each partition, so the
   * total wait can be several times this value.
   */
  private final int _timeout;

  public SchemaOperationMessageHandler(StorageNode storageNode, Message message, NotificationContext context, int timeout)
  {
    super(message, context);
    this._storageNode = storageNode;
    this._mapper = new ObjectMapper();
    this._schemaRetriever = _storageNode.getSchemaRetriever();
    this._timeout = timeout;
  }

  @Override
  public HelixTaskResult handleMessage() throws InterruptedException
  {
    HelixTaskResult result = new HelixTaskResult();
    // Starts as success. The later phases can only turn it to failure, never back.
    result.setSuccess(true);
    try 
    {
      // For tables, keyParts holds the database and table name. For documents, a third element is
      // parsed as an integer version. Only the first element is used for databases.
      String[] keyParts = _mapper.readValue(_message.getRecord().getSimpleField("keyParts"), String[].class);
      SchemaOperationMessageHandlerFactory.SchemaType schemaType = SchemaOperationMessageHandlerFactory.SchemaType.valueOf(_message.getRecord().getSimpleField("schemaType"));									    
      SchemaOperationMessageHandlerFactory.OperationType operationType = SchemaOperationMessageHandlerFactory.OperationType.valueOf(_message.getRecord().getSimpleField("operationType"));
									    
      long startTime = System.currentTimeMillis();
      // A timeout here marks failure but does not stop the handler; the type-specific phase below
      // still runs.
      while(! cacheIsUpdated(schemaType, operationType, keyParts))
      {
        Thread.sleep(SLEEP_TIME);
        if((System.currentTimeMillis() - startTime) >= _timeout)
        {
          LOG.error("Timeout happened for "+operationType+" "+_message.getRecord().getSimpleField("keyParts"));
          result.setSuccess(false);
          break;
        }
      }
											    
      switch(schemaType)
      {
        case db:
        // The db phase waits only for CREATE when shouldRebalanceOnSchemaSync is set, or for
        // DELETE when shouldRebalanceOnSchemaDelete is set; otherwise nothing more is awaited.
        if( (operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.CREATE) && _storageNode.getClusterManagerAdmin().shouldRebalanceOnSchemaSync())
          || (operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.DELETE) && _storageNode.getClusterManagerAdmin().shouldRebalanceOnSchemaDelete()))
        {
          startTime = System.currentTimeMillis();
          do 
          {											    		
		    // Returns as soon as state converges. The result keeps whatever the first phase set,
		    // so it can still be a failure.
		    if(stateHasConverged(operationType, keyParts))
		      return result;
            Thread.sleep(SLEEP_TIME);
          } while((System.currentTimeMillis() - startTime) < _timeout);											    	
										    	
          LOG.error("Timeout happened for "+operationType+" "+_message.getRecord().getSimpleField("keyParts"));
          result.setSuccess(false);
        }
        break;
        case table: {
          // The partitions of database keyParts[0] that this node masters. A null set means there
          // is nothing to wait for.
          Set<Integer> partitions = _storageNode.getClusterManagerAdmin().getMasteredPartitions(keyParts[0]);
          if(partitions != null)
          {
            for(int partition: partitions)
            {
              startTime = System.currentTimeMillis();
              while(! partitionIsUpdated(operationType, partition, keyParts))
              {
                Thread.sleep(SLEEP_TIME);
                if((System.currentTimeMillis() - startTime) >= _timeout)
                {
                  LOG.error("Timeout happened for "+operationType+" "+_message.getRecord().getSimpleField("keyParts"));
                  result.setSuccess(false);
                  // Stops waiting only on this partition. The remaining partitions are still
                  // polled, each with its own timeout.
                  break;
                }
              }
            }
          }
        }
        break;
        case document:
        break;
        default:
          throw new EspressoException("Invalid schema type");
      }
    } catch(IllegalArgumentException e) {
        LOG.error("Invalid message parameters: schemaType:"+_message.getRecord().getSimpleField("schemaType")+", operationType:"+_message.getRecord().getSimpleField("operationType"), e);
        result.setSuccess(false);
    } catch (Exception e) {
        LOG.error("Exception on: "+_message.getRecord().getSimpleField("keyParts")
          + " ; schemaType: " + _message.getRecord().getSimpleField("schemaType")
          + ", operationType: " + _message.getRecord().getSimpleField("operationType"), e);
        result.setSuccess(false);
    }
    return result;
  }

  @Override
  public void onError(Exception e, ErrorCode code, ErrorType type)
  { 
    // Errors from the messaging framework are only logged, at info level.
    LOG.info("Received the message " + _message.getMsgId(), e);
  }	
	
  /**
   * For db and table, an exception while reading the schema counts as the schema being absent. The
   * document check's exceptions propagate to handleMessage. CREATE is satisfied by presence and
   * DELETE by absence.
   */
  private boolean cacheIsUpdated(SchemaOperationMessageHandlerFactory.SchemaType schemaType, 
      SchemaOperationMessageHandlerFactory.OperationType operationType, String[] keyParts) throws EspressoException
  {
    switch(schemaType)
    {
      case db:
      {
        DBSchema dbSchema = null;
        try
        {
          dbSchema = _schemaRetriever.getDBSchema(keyParts[0]);
        } 
        catch(Exception e) 
        {  
        }
        return operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.CREATE) ? dbSchema != null : dbSchema == null;
      }
      case table:
      {
        TableSchema tableSchema = null;
        try 
        {
          tableSchema = _schemaRetriever.getTableSchema(keyParts[0], keyParts[1]);
        } 
        catch (Exception e) 
        {
        }
        return operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.CREATE) ? tableSchema != null : tableSchema == null;
      }
      case document:
      {
        boolean documentSchemaExists = _schemaRetriever.documentSchemaExists(keyParts[0], keyParts[1], Integer.parseInt(keyParts[2]));
        return operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.CREATE) ? documentSchemaExists : !documentSchemaExists;
      }
    }											    		
    return false;
  }
	
  /**
   * Index presence is also required, or absence checked, when the table's document schema declares
   * secondary key fields. The document schema version defaults to 1 when its key has fewer than
   * three parts. If those lookups throw EspressoException, only the table is checked. CREATE needs
   * the table and any needed index present; DELETE needs both absent.
   */
  private boolean partitionIsUpdated(SchemaOperationMessageHandlerFactory.OperationType operationType, int partition, String[] keyParts) throws EspressoException
  {
    StorageEngine storageEngine = _storageNode.getStorageEngine();
    SearchIndex searchIndex = _storageNode.getSearchIndex();
    boolean waitForIndex = false;
    try
    {
      String[] docKeyParts = _storageNode.getSchemaRetriever().getTableSchema(keyParts[0], keyParts[1]).getDocumentSchemaKey().getKeyParts();
      DocumentSchema docSchema = _storageNode.getSchemaRetriever().getDocumentSchemaByVersion(docKeyParts[0],
        docKeyParts[1], (docKeyParts.length >= 3) ? Integer.parseInt(docKeyParts[2]) : 1);
      waitForIndex = !docSchema.getSecondaryKeyFields().keySet().isEmpty();
    } catch (EspressoException e)
    {
          
    }
    return operationType.equals(SchemaOperationMessageHandlerFactory.OperationType.CREATE) ? storageEngine.doesTableExist(keyParts[0], partition, keyParts[1]) && (!waitForIndex || searchIndex.tableIndexExists(keyParts[0], partition, keyParts[1]))
      : !storageEngine.doesTableExist(keyParts[0], partition, keyParts[1]) && (!waitForIndex || !searchIndex.tableIndexExists(keyParts[0], partition, keyParts[1]));
  }

  /**
   * CREATE converges once both the ideal state and the external view exist and, for every
   * partition in the ideal state, the instance-to-state map equals the external view's. DELETE
   * converges once the resource's ideal state is gone.
   */
  private boolean stateHasConverged(SchemaOperationMessageHandlerFactory.OperationType operationType, String[] keyParts) 
      throws EspressoException
  {
     HelixAdmin helixAdmin = _storageNode.getClusterManagerAdmin().getClusterManager().getClusterManagmentTool();
     String clusterName = _storageNode.getClusterManagerAdmin().getClusterName();
     IdealState idealState = helixAdmin.getResourceIdealState(clusterName, keyParts[0]);
		
     switch(operationType)
     {
       case CREATE:
       {									   
       	 if(idealState == null)
       	 {
       	   return false;
       	 }
       	  	    	
         ExternalView externalView = helixAdmin.getResourceExternalView(clusterName, keyParts[0]);
         if(externalView == null)
         {
       	   return false;
         }
         for(String partition: idealState.getPartitionSet())
         {
       	   // For example, ideal {n1:MASTER, n2:SLAVE} against view {n1:MASTER} is not yet
       	   // converged.
       	   if(! idealState.getInstanceStateMap(partition).equals(externalView.getStateMap(partition)) )
         	 return false;
         }	    	
		
         return true;
       }
       case DELETE:
       {										    	
         return idealState == null;
       }
       default:
         throw new EspressoException("Invalid operation type "+operationType);
     }
  }
}
