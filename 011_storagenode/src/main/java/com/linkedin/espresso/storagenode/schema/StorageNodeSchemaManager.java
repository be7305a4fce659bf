/*
 * StorageNodeSchemaManager stands in front of a schema registry: reads, writes and schema lookups
 * are passed to it, and create and delete add cluster side effects. A successful create of a "db"
 * resource reads the stored database schema back and registers it with the cluster administrator.
 * Delete reads a "db" schema before removing it so the database can be dropped afterwards. In
 * DYNAMIC mode, successful creates and all deletes broadcast the operation to every participant
 * through a Helix scheduler message and check the returned status. The object also listens to the
 * registry's schema changes to schedule or unschedule archive backup tasks for each partition.
 */
package com.linkedin.espresso.storagenode.schema;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.schema.impl.SchemaChangeNotifier;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.storagenode.cluster.ClusterAdministrator;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.SchedulerQueueManager;
import com.linkedin.espresso.storagenode.cluster.SchemaOperationMessageHandlerFactory;
import com.linkedin.espresso.storagenode.scheduler.SchedulerType;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.store.LocalIndexedReadWriteStore;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class StorageNodeSchemaManager implements LocalIndexedReadWriteStore, EspressoSchemaRegistry,
    SchemaChangeNotifier, SchemaChangeListener
{
  private static final Logger LOG = Logger.getLogger(StorageNodeSchemaManager.class.getName());
  /**
   * Backing registry; every read and write ends here, and this class only adds work before or
   * after the call.
   */
  private final EspressoSchemaRegistry _schemaRegistry;
  private final ClusterStateViewer _clusterStateViewer;
  private final ClusterAdministrator _clusterAdministrator;
  /**
   * May be null, in which case modifyArchiverQueue does nothing and no archive tasks are managed.
   */
  private final SchedulerQueueManager _archiverQueueManagerInNeedOfNumberOfPartitions;
  /**
   * Read once at construction; only DYNAMIC mode triggers cross-node notification in create and
   * delete.
   */
  private final ClusterManagerAdmin.Mode _mode;

  public StorageNodeSchemaManager(EspressoSchemaRegistry schemaRegistry,
                                  ClusterAdministrator clusterAdmin,
                                  ClusterStateViewer clusterStateViewer,
                                  SchedulerQueueManager archiverQueueManagerInNeedOfNumberOfPartitions)
  {
    _schemaRegistry = schemaRegistry;
    // Registering here makes the registry call notifySchema and notifyDeleteSchema on this object
    // for its schema changes.
    _schemaRegistry.registerListener(this);
    _clusterStateViewer = clusterStateViewer;
    _clusterAdministrator = clusterAdmin;
    _archiverQueueManagerInNeedOfNumberOfPartitions = archiverQueueManagerInNeedOfNumberOfPartitions;
    // The administrator must be a ClusterManagerAdmin, or this cast throws ClassCastException;
    // notifyOtherStorageNodes relies on the same cast.
    _mode = ((ClusterManagerAdmin) clusterAdmin).getMode();
  }

  @Override
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats)
  {
    // Reads are forwarded unchanged; only create and delete carry cluster side effects.
    return _schemaRegistry.get(request, stats);
  }

  @Override
  public List<StoreResponse> get(StoreRequest request,
                                 int offset,
                                 int count,
                                 RequestProcessingStats stats)
  {
    return _schemaRegistry.get(request, offset, count, stats);
  }

  @Override
  public List<StoreResponse> multiget(List<StoreRequest> requests,
                                      List<Condition> conditions,
                                      RequestProcessingStats stats)
  {
    return _schemaRegistry.multiget(requests, conditions, stats);
  }

  @Override
  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest,
                                                 long seq,
                                                 long timeout,
                                                 RequestProcessingStats stats) 
  {
    return _schemaRegistry.getByQuery(partialRequest, seq, timeout, stats);
  }

  @Override
  public SearchResults<StoreResponse> getByQueryOverPartitions(StoreRequest partialRequest,
                                                               Set<Integer> partitions,
                                                               long seq,
                                                               long timeout,
                                                               RequestProcessingStats stats)
  {
    return _schemaRegistry.getByQueryOverPartitions(partialRequest, partitions, seq, timeout, stats);
  }

  @Override
  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats)
  {
    return _schemaRegistry.head(request, stats);
  }

  @Override
  public List<StoreResponse> head(StoreRequest request,
                                  int offset,
                                  int count,
                                  RequestProcessingStats stats)
  {
    return _schemaRegistry.head(request, offset, count, stats);
  }

  @Override
  public List<StoreResponse> multihead(List<StoreRequest> requests,
                                       List<Condition> conditions,
                                       RequestProcessingStats stats)
  {
    return _schemaRegistry.multihead(requests, conditions, stats);
  }

  @Override
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition, RequestProcessingStats stats)
  {
    return _schemaRegistry.getStorageEngineWatermark(dbName, partition, stats);
  }

  @Override
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats)
  {
    _schemaRegistry.setGeneration(generation, dbName, partition, stats);
  }

  // **** LocalIndexedReadWriteStore methods **** //

  @Override
  public StoreResponse create(StoreRequest request, int schemaVersion, RequestProcessingStats stats)
  {
    // The registry stores the resource first, so every later step runs after the write has already
    // taken effect.
    StoreResponse response = _schemaRegistry.create(request, schemaVersion, stats);

    PartitionAwareResourceKey key = response.getRequestResourceKey();

    //if the new resource is a DB schema 
    if (response.getOperationResult().equals(OperationResult.SUCCESS) && key.getTableName().equals("db"))
    {
      DBSchema dbSchema;

      try
      {
        // For a "db" resource the first key part is the database name; the full schema is read
        // back from the registry because addDatabase needs the whole DBSchema, not just the name.
        dbSchema = getDBSchema(key.getKeyParts()[0]);
      }
      catch (EspressoException e)
      {
        // The registry write is not undone here; the caller gets a fresh ERROR response, and
        // addDatabase and notification are both skipped.
        return new StoreResponse(OperationResult.ERROR);
      }
      
      // Example: create of "db" with key parts ["x"] succeeds, getDBSchema("x") returns its
      // schema, and that schema is added to the cluster before any broadcast.
      _clusterAdministrator.addDatabase(dbSchema);
    }

    // trigger additional code in DYNAMIC mode
    if (_mode.equals(ClusterManagerAdmin.Mode.DYNAMIC) &&  response.getOperationResult().equals(OperationResult.SUCCESS))
    {
      try
      {
        // Runs for any successful create in DYNAMIC mode, not only "db" resources; a failed
        // broadcast replaces the successful response with ERROR even though local state already
        // changed.
        notifyOtherStorageNodes(request, SchemaOperationMessageHandlerFactory.OperationType.CREATE);
      }
      catch (EspressoException e)
      {
        return new StoreResponse(OperationResult.ERROR);
      }
    }
    return response;
  }

  @Override
  public List<StoreResponse> multicreate(List<StoreRequest> args, RequestProcessingStats stats)
  {
    // Batch creates go straight to the registry, so no database is added and no other node is
    // notified.
    return _schemaRegistry.multicreate(args, stats);
  }

  @Override
  public StoreResponse update(StoreRequest request, RequestProcessingStats stats)
  {
    // Updates are not broadcast and do not touch the cluster administrator.
    return _schemaRegistry.update(request, stats);
  }

  @Override
  public List<StoreResponse> multiupdate(List<StoreRequest> requests,
                                         RequestProcessingStats stats)
  {
    return _schemaRegistry.multiupdate(requests, stats);
  }

  @Override
  public List<StoreResponse> delete(StoreRequest request,
                                    RequestProcessingStats stats)
  {
    // Stays null unless the request targets a "db" resource and reading it succeeds, so
    // dropDatabase runs only for schemas that existed.
    DBSchemaImpl existingDBSchema = null;
    PartitionAwareResourceKey key = request.getKey();
    List<StoreResponse> response = null;
    try
    {
      // The schema must be read before the registry delete, since afterwards there is nothing left
      // to read the database name from; only the first response of the get is used.
      if (key.getTableName().equals("db"))
      {
        // get the schema before it is deleted
        StoreResponse schemaResource = get(request, stats).get(0);

        if (schemaResource.getOperationResult().equals(OperationResult.SUCCESS))
        {
          // A parse failure here jumps to the catch below, skipping both the registry delete and
          // the drop, and leaving response null.
          existingDBSchema = DBSchemaImpl.fromResource(schemaResource.getResource());
        }
      }

      response = _schemaRegistry.delete(request, stats);

      if (existingDBSchema!= null)
      {
        // The cluster drop follows the registry delete, using the name taken from the schema read
        // earlier.
        _clusterAdministrator.dropDatabase(existingDBSchema.getName());
      }
    }
    catch (EspressoSchemaParseException e)
    {
      // Only logged; the method carries on and, outside DYNAMIC mode, returns null.
      LOG.error("Error while parsing schema ",e);
    }
    // Unlike create, the broadcast runs whatever the local delete returned, including when it was
    // skipped by a parse error.
    if (_mode.equals(ClusterManagerAdmin.Mode.DYNAMIC))
    {
      try
      {
        notifyOtherStorageNodes(request, SchemaOperationMessageHandlerFactory.OperationType.DELETE);
      }
      catch (EspressoException e)
      {
        // The error is appended, not substituted: a registry result of [SUCCESS] with a failed
        // broadcast becomes [SUCCESS, ERROR]; a null response becomes [ERROR].
        if (response == null)
        {
          response = new ArrayList<StoreResponse>();
        }
        response.add(new StoreResponse(OperationResult.ERROR));
      }
    }

    return response;
  }

  @Override
  public List<StoreResponse> multidelete(List<StoreRequest> requests,
                                         List<Condition> conditions,
                                         RequestProcessingStats stats)
  {
    return _schemaRegistry.multidelete(requests, conditions, stats);
  }

  /**
   * Returns 0 without calling the registry.
   */
  @Override
  public long batchput(StoreRequest request, RequestProcessingStats stats)
  {
    // schema service does not support batch put
    return 0;
  }

  /**
   * Nothing is started here; the registry is handed in already built.
   */
  @Override
  public void start() throws Exception
  {
  }

  /**
   * No-op, matching start.
   */
  @Override
  public void shutdownSynchronously()
  {

  }

  // **** EspressoSchemaRegistry methods **** //

  @Override
  public DBSchema getDBSchema(String dbName) throws EspressoException
  {
    // The registry methods below are pure delegation; schemas created or deleted through them
    // bypass addDatabase, dropDatabase and the DYNAMIC-mode broadcast.
    return _schemaRegistry.getDBSchema(dbName);
  }

  @Override
  public TableSchema getTableSchema(String dbName, String tableName) throws EspressoException
  {
    return _schemaRegistry.getTableSchema(dbName, tableName);
  }

  @Override
  public DocumentSchema getLatestDocumentSchema(String dbName, String documentSchemaName) throws EspressoException
  {
    return _schemaRegistry.getLatestDocumentSchema(dbName, documentSchemaName);
  }

  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName, int version)
  {
    return _schemaRegistry.documentSchemaExists(dbName, documentSchemaName, version);
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(String dbName, String documentSchemaName,
                                                   int version) throws EspressoException
  {
    return _schemaRegistry.getDocumentSchemaByVersion(dbName, documentSchemaName, version);
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String dbName)
      throws EspressoException
  {
    return _schemaRegistry.getAllTableSchemas(dbName);
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName) throws EspressoException
  {
    return _schemaRegistry.getAllDocumentSchemas(dbName);
  }

  @Override
  public DBSchemaImpl createDBSchema(DBSchemaImpl proposedDBSchema) throws EspressoException
  {
    return _schemaRegistry.createDBSchema(proposedDBSchema);
  }

  @Override
  public TableSchemaImpl createTableSchema(TableSchemaImpl proposedTableSchema) throws EspressoException
  {
    return _schemaRegistry.createTableSchema(proposedTableSchema);
  }

  @Override
  public DocumentSchemaImpl createDocumentSchema(DocumentSchemaImpl proposedDocumentSchema)
      throws EspressoException
  {
    return _schemaRegistry.createDocumentSchema(proposedDocumentSchema);
  }

  @Override
  public boolean deleteDBSchema(String databaseName, int version) throws EspressoException
  {
    return _schemaRegistry.deleteDBSchema(databaseName, version);
  }
 
  @Override
  public boolean deleteTableSchema(String databaseName, String tableName, int version) throws EspressoException
  {
    return _schemaRegistry.deleteTableSchema(databaseName, tableName, version);
  }

  @Override
  public boolean deleteDocumentSchema(String databaseName, String documentSchemaName, int version) throws EspressoException
  {
    return _schemaRegistry.deleteDocumentSchema(databaseName, documentSchemaName, version);
  }

  @Override
  public void registerListener(SchemaChangeListener schemaListener)
  {
    // Listeners registered through this object are attached to the backing registry, alongside
    // this object itself.
    _schemaRegistry.registerListener(schemaListener);
  }

  @Override
  public boolean bootstrapAllListeners()
  {
    // Bootstrapping is handled entirely by the registry, including any replay to this object as a
    // listener.
    return _schemaRegistry.bootstrapAllListeners();
  }

  @Override
  public boolean bootstrapListener(SchemaChangeListener schemaListener)
  {
    return _schemaRegistry.bootstrapListener(schemaListener);
  }

  // **** SchemaChangeListener methods **** //

  public void notifySchema(EspressoSchema schema)
  {
    // Only database schemas matter here; table and document schema changes are ignored.
    if (schema instanceof DBSchema)
    {
      DBSchema dbSchema = (DBSchema) schema;
      // The "schemata" database is excluded from archive scheduling.
      if (!dbSchema.getName().equals("schemata"))
      {
        modifyArchiverQueue(dbSchema, false);
      }
    }
  }

  public void notifyDeleteSchema(EspressoSchema schema)
  {
    if (schema instanceof DBSchema)
    {
      DBSchema dbSchema = (DBSchema) schema;
      // dropDatabase runs for every deleted database schema, "schemata" included, while only the
      // archive unscheduling skips it.
      _clusterAdministrator.dropDatabase(dbSchema.getName());
      if (!dbSchema.getName().equals("schemata"))
      {
        modifyArchiverQueue(dbSchema, true);
      }
     }
  }

  /**
   * Schedules or unschedules one ArchiveBackup task per partition, numbered 0 up to numPartitions
   * - 1.
   */
  private void modifyArchiverQueue(DBSchema dbSchema, boolean delete)
  {
    if (_archiverQueueManagerInNeedOfNumberOfPartitions == null)
    {
      return;
    }
    // Example: database "x" with 3 partitions yields Partition("x",0), ("x",1) and ("x",2), each
    // scheduled or unscheduled in turn.
    int numPartitions = dbSchema.getPartitionManager().getNumPartitions();
    for (int i=0; i<numPartitions; i++)
    {
      Partition p = new Partition(dbSchema.getName(), i);
      try
      {
        if (delete)
        {
          _archiverQueueManagerInNeedOfNumberOfPartitions.unschedule(SchedulerType.ArchiveBackup, p);
        }
        else
        {
          _archiverQueueManagerInNeedOfNumberOfPartitions.schedule(SchedulerType.ArchiveBackup, p);
        }
      }
      catch (UtilityTaskException e)
      {
        // The first failing partition stops the loop, leaving earlier partitions already changed;
        // the checked error is rethrown unchecked because the listener methods declare no
        // exceptions.
        String errorMsg = "Error while " + (delete ? "Unschedule" : "Schedule") + " the Partition " + p.toString();
        LOG.error(errorMsg, e);
        throw new IllegalStateException(errorMsg, e);
      }
      catch (UtilitySchedulerException e)
      {
        String errorMsg = "Error while " + (delete ? "Unschedule" : "Schedule") + " the Partition " + p.toString();
        LOG.error(errorMsg, e);
        throw new IllegalStateException(errorMsg, e);
      }
    }
  }

  /**
   * Sends a scheduler message to the controller describing the schema operation, waits for its
   * reply, then reads the controller's task status and throws if counts differ or any result
   * failed or was interrupted.
   */
  private void notifyOtherStorageNodes(StoreRequest request,
                                       SchemaOperationMessageHandlerFactory.OperationType operationType) throws EspressoException
  {
    try
    {
      // Same cast as the constructor; the Helix manager supplies both the messaging service and
      // the data accessor used below.
      HelixManager manager = ((ClusterManagerAdmin) _clusterAdministrator).getClusterManager();
      ClusterMessagingService messagingService = manager.getMessagingService();


      // The outer message is addressed to the controller; it carries the participant criteria and
      // the template of the message to deliver.
      Message schemaMessage = new Message(Message.MessageType.SCHEDULER_MSG.toString(), UUID.randomUUID().toString());
      schemaMessage.setTgtSessionId("*");
      schemaMessage.setTgtName("CONTROLLER");
      schemaMessage.setSrcName("PARTICIPANT");
      schemaMessage.getRecord().setSimpleField("WAIT_ALL", "true");

      // Criteria for the outer send only: the controller, not tied to one session.
      Criteria schemaCriteria = new Criteria();
      schemaCriteria.setRecipientInstanceType(InstanceType.CONTROLLER);
      schemaCriteria.setSessionSpecific(false);

      // Template for the per-participant message; its simple fields become the payload each node
      // handles.
      Message msg = new Message(SchemaOperationMessageHandlerFactory.MSG_TYPE.toString(), "Template");
      msg.setTgtSessionId("*");
      msg.setMsgState(Message.MessageState.NEW);

      Criteria cr = new Criteria();
      // "%" matches any instance name, and self-exclusion is off, so this node receives the
      // message too.
      cr.setInstanceName("%");
      cr.setRecipientInstanceType(InstanceType.PARTICIPANT);
      cr.setSessionSpecific(false);
      cr.setSelfExcluded(false);

      ObjectMapper mapper = new ObjectMapper();

      // Payload: schema type is the resource key's table name, key parts are JSON text, e.g. ["x"]
      // becomes "[\"x\"]", plus the operation type.
      PartitionUnawareResourceKey resourceKey = request.getRequest().getResourceKey();
      msg.getRecord().setSimpleField("schemaType",
                                     resourceKey.getTableName());
      msg.getRecord().setSimpleField("keyParts",
                                     mapper.writeValueAsString(resourceKey.getKeyParts()));
      msg.getRecord().setSimpleField("operationType", operationType.toString());
      msg.getRecord().setSimpleField("TIMEOUT", "-1");

      schemaMessage.getRecord().setSimpleField("Criteria", mapper.writeValueAsString(cr));
      // Only the template's simple fields are copied into the outer message, so any payload must
      // be set as a simple field on msg.
      schemaMessage.getRecord().setMapField("MessageTemplate", msg.getRecord().getSimpleFields());
      schemaMessage.getRecord().setSimpleField("TIMEOUT", "-1");

      // Keeps the most recent reply; a timeout records nothing, leaving _message null.
      class SchemaAsyncCallback extends AsyncCallback
      {
        Message _message;
        
        public SchemaAsyncCallback()
        {
        }

        public void onTimeOut()
        {
        }

        public void onReplyMessage(Message message)
        {
          _message = message;
        }
      }

      SchemaAsyncCallback callback = new SchemaAsyncCallback();
      // The wait is the configured timeout plus 500 ms, e.g. 2000 becomes 2500.
      int timeoutMillis = ((ClusterManagerAdmin) _clusterAdministrator).getSchemaMessageTimeoutMillis();
      timeoutMillis += 500;
      messagingService.sendAndWait(schemaCriteria, schemaMessage, callback, timeoutMillis);

      // The reply's result map yields the scheduler message id; with no reply, _message is null
      // and the resulting exception is turned into a failure by the catch below.
      String msgId = (String) callback._message.getResultMap().get("SchedulerMessageId");

      HelixDataAccessor helixDataAccessor = manager.getHelixDataAccessor();
      PropertyKey.Builder keyBuilder = helixDataAccessor.keyBuilder();

      PropertyKey controllerTaskStatus =
          keyBuilder.controllerTaskStatus(Message.MessageType.SCHEDULER_MSG.toString(), msgId);
      // The controller's status record for this scheduler message holds both sent counts and
      // per-message results.
      ZNRecord statusUpdate = helixDataAccessor.getProperty(controllerTaskStatus).getRecord();


      // The total comes from a Summary key starting with "TotalMessages"; if several match, the
      // last one iterated wins.
      int nSent = Integer.parseInt(statusUpdate.getMapField("SentMessageCount").get("MessageCount"));
      int nReceived = 0;
      for (String key : ((Map<String, String>)statusUpdate.getMapFields().get("Summary")).keySet())
      {
        if (key.startsWith("TotalMessages"))
        {
          nReceived = Integer.parseInt(((Map<String, String>)statusUpdate.getMapFields().get("Summary")).get(key));
        }
      }

      // Example: 3 sent but a summary total of 2 throws here, before any per-message result is
      // read.
      if (nSent != nReceived)
      {
        throw new EspressoException("Schema sync message failure: nSent:"+nSent+", nReceived:"+nReceived);
      }

      boolean allSuccess = true;
      boolean noneInterrupted = true;
      // Every "MessageResult " entry is checked; one INTERRUPTED "true" or SUCCESS "false" is
      // enough to fail, and failures are reported before interruptions.
      for (String key : statusUpdate.getMapFields().keySet())
      {
        if (key.startsWith("MessageResult "))
        {
          if (statusUpdate.getMapField(key).get("INTERRUPTED").equals("true"))
          {
            noneInterrupted = false;
          }
          if (statusUpdate.getMapField(key).get("SUCCESS").equals("false"))
          {
            allSuccess = false;
          }
        }
      }

      if (!allSuccess)
      {
        throw new EspressoException("Schema sync message failure: at least one message was not successful");
      }

      if (!noneInterrupted) {
        throw new EspressoException("Schema sync message failure: at least one message was interrupted");
      }
      return;

    }
    catch (Exception e)
    {
      // Every exception in the try, including the specific ones thrown above, ends as this single
      // message, so callers see only that the sync failed.
      throw new EspressoException("Schema sync message failure");
    }
  }

  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    // Id-based lookups are forwarded unchanged to the registry.
    return _schemaRegistry.getTableSchemaById(id);
  }

  @Override
  public Integer getIdForTableSchema(String databaseName, String tableName, int version) throws EspressoException
  {
    return _schemaRegistry.getIdForTableSchema(databaseName, tableName, version);
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    return _schemaRegistry.getDBSchemaById(id);
  }

  @Override
  public Integer getIdForDBSchema(String databaseName, int version) throws EspressoException
  {
    return _schemaRegistry.getIdForDBSchema(databaseName, version);
  }

  @Override
  public boolean isValid()
  {
    // Validity is whatever the backing registry reports; this class adds no state of its own to
    // check.
    return _schemaRegistry.isValid();
  }
}
