/*
 * Receives one partition's change events from a stream consumer and writes them to a remote store.
 * Upserts become multi-put parts and deletes become delete requests. Each transaction's events are
 * collected into a list, and lists are grouped into batches. onStartSource resolves the table
 * schema, onStartDataEventSequence opens a new transaction list, onDataEvent fills it, and
 * onEndDataEventSequence moves it into the loading batch. The loading batch is released to a
 * blocking send queue when its bytes pass the limit, when a checksum-table transaction arrives,
 * for each event of a transaction containing a delete, or when the periodic timer finds it idle
 * too long. Only one batch is held as the forwarding batch: the async callback either records the
 * last replicated sequence and sends the next queued batch, or sets an error flag that makes
 * onDataEvent return ERROR and schedules a resend of the same batch.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.databus.client.SingleSourceSCN;
import com.linkedin.databus.client.pub.ConsumerCallbackResult;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.DbusEvent;
import com.linkedin.databus.core.DbusOpcode;
import com.linkedin.databus3.espresso.schema.EspressoSchemaName;
import com.linkedin.espresso.DataReplicator.monitoring.DRMonitoringCounters;
import com.linkedin.espresso.DataReplicator.monitoring.DataReplicatorMonitor;
import com.linkedin.espresso.client.Callback;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.common.util.ReplicatedKeyDeserializer;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.Schema;
import org.apache.log4j.Logger;

public class EspressoPartitionDataForwarder implements DataForwarder, DRMonitoringCounters, Callback
{
  private static final Logger LOG = Logger.getLogger(EspressoPartitionDataForwarder.class);
  /**
   * Events of the transaction being read; each entry is a TxMultiPutRequest.Part or a
   * DeleteRequest. The list is replaced at every sequence start.
   */
  List<Object> _currentTransactionEventList;
  /**
   * Sum of upsert content bytes in the loading batch; reset to 0 on each release.
   */
  AtomicLong _currentBatchSize = new AtomicLong(0);

  /**
   * Transactions gathered but not yet queued. It is swapped for a new list on release, so a queued
   * batch is not touched by later additions.
   */
  List<List<Object>> _currentLoadingBatch =
      new LinkedList<List<Object>>();

  /**
   * Batch sent and awaiting its response, or null when none is in flight. After a failure it is
   * kept, so the retry task resends the same list.
   */
  List<List<Object>> _currentForwardingBatch = null;

  /**
   * Set when a batch is sent; the callback subtracts it to report latency.
   */
  AtomicLong _currentForwardingBatchStartTime = new AtomicLong(0);

  /**
   * Unbounded FIFO of released batches, so older batches are sent before newer ones.
   */
  final LinkedBlockingQueue<List<List<Object>>> _batchSendList =
                   new LinkedBlockingQueue<List<List<Object>>>();

  /**
   * Static, so setMaxBatchSize on any instance changes the limit for every forwarder. A batch is
   * released only once its bytes exceed the limit, so it can end larger by up to one transaction.
   */
  public static int _maxBatchSize = 131072;

  /**
   * Idle time after the last transaction end before the timer releases a partial batch; also the
   * timer period.
   */
  int _maxTimeWaitingBatchMs = 10000;
  CheckEventListTask _checkEventListTask = new CheckEventListTask();
  /**
   * Delay before a failed batch is resent.
   */
  int _retryTimeOnRemoteFailureMs = 30000;
  Timer _timer;
  /**
   * Sequence parsed from the replication-state header of the last acknowledged upsert batch; -1
   * until the first success, which turns off the gap check.
   */
  AtomicLong _latestReplicatedSCNSeq = new AtomicLong(-1);
  EspressoClient _espressoClient;

  final public static int DR_REQUEST_TIMEOUT = 30000;

  final SchemaRetriever _schemaRetriever;
  /**
   * Set by onStartSource, or null if the schema lookup failed; onDataEvent reads it for every
   * event.
   */
  TableSchema _currentTableSchema;
  String _partitionName;

  /**
   * Database of every multi-put, taken from the source name.
   */
  String _dbName;
  /**
   * Set on a failed response or client error and cleared on success. While set, new batches stay
   * queued and events are refused.
   */
  AtomicBoolean _externalErrorFlag = new AtomicBoolean(false);
  /**
   * Set on a stream error; here it is only read by getNumberOfPartitionsNeedBootstrap.
   */
  AtomicBoolean _needReBootstrapFlag = new AtomicBoolean(false);
  /**
   * Time of the last transaction end or timer release; the start of the idle window.
   */
  AtomicLong _lastEventListTimeStamp = new AtomicLong(0);
  String _fabricName;
  AtomicLong _totalDBusEventCount = new AtomicLong(0);
  AtomicLong _totalDBusEventByteCount = new AtomicLong(0);
  AtomicLong _totalBatchesSentCount = new AtomicLong(0);
  AtomicLong _totalBatchesSentByteCount = new AtomicLong(0);

  DataReplicatorMonitor _monitor;
  /**
   * Once set, forwardEventBatch returns without sending.
   */
  AtomicBoolean _shutdownFlag = new AtomicBoolean(false);
  class CheckEventListTask extends TimerTask
  {
    @Override
    public void run()
    {
      checkCurrentBatch();
    }
  }

  /**
   * Resends the forwarding batch only if the error flag is still set, so a success arriving before
   * the timer fires cancels the retry.
   */
  class RetryTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      if(_externalErrorFlag.get())
      {
        LOG.info("Retrying sending batch : " + _partitionName + " " +
                      _totalBatchesSentCount );
        forwardEventBatch(_currentForwardingBatch);
      }
      else
      {
        LOG.info("_externalErrorFlag is false : " + _partitionName);
      }
    }
  }
  public void setMaxBatchSize(int maxTransactionBatchSize)
  {
    // Writes the static limit shared by all instances.
    _maxBatchSize = maxTransactionBatchSize;
  }

  /**
   * Synchronized like onEndDataEventSequence and callback, so the timer thread and the consumer
   * thread never change the loading batch at once. It releases only when the idle time exceeds the
   * limit and upsert bytes are pending.
   */
  synchronized void checkCurrentBatch()
  {
    if(LOG.isDebugEnabled())
      LOG.debug("check current batch : " + _partitionName);
    if(System.currentTimeMillis() - _lastEventListTimeStamp.get() > _maxTimeWaitingBatchMs &&
       _currentBatchSize.get() > 0)
    {
      LOG.info("Releasing current batch : " + _partitionName + " " + _totalBatchesSentCount );
      releaseCurrentBatchToSendList();

      _lastEventListTimeStamp.set(System.currentTimeMillis()); // dont loop on partitions without any new events
    }
  }

  public EspressoPartitionDataForwarder(DREspressoClient espressoClient,
                                        SchemaRetriever schemaRetriever,
                                        String partitionName,
                                        String fabricName,
                                        DataReplicatorMonitor monitor,
                                        Timer timer)
  {
    _partitionName = partitionName;
    _espressoClient = espressoClient;
    _schemaRetriever = schemaRetriever;
    _lastEventListTimeStamp.set(System.currentTimeMillis());
    _fabricName = fabricName;
    _monitor = monitor;
    _timer = timer;
    // The first run comes after 10 to 14 seconds, then one runs every _maxTimeWaitingBatchMs. With
    // 10000 ms, a partial batch can wait from just over 10 s to about 20 s before release.
    _timer.scheduleAtFixedRate(_checkEventListTask,
                                (10 + (new Random()).nextInt(5)) * 1000, // wait for 10-14 seconds
                                _maxTimeWaitingBatchMs);
  }

  /**
   * Needs onStartSource and onStartDataEventSequence to have run first, since it reads the table
   * schema and appends to the current transaction list.
   */
  @Override
  public ConsumerCallbackResult onDataEvent(DbusEvent e,
                                            DbusEventDecoder eventDecoder)
  {
    // Returning ERROR while a send has failed keeps the consumer from moving past events not yet
    // written.
    if(_externalErrorFlag.get())
    {
      if(LOG.isDebugEnabled())
        LOG.debug("_externalError is true, return error to hold databus client from proceeding");
      return ConsumerCallbackResult.ERROR;
    }
    if(LOG.isDebugEnabled())
      LOG.debug("DbusEvent received, " + _partitionName + " " + e.sequence());

    // The payload schema version travels with the content, so the receiver can decode the binary
    // record.
    int schemaVersion = eventDecoder.getPayloadSchema(e).getVersion();
    if(e.getOpcode() == DbusOpcode.UPSERT)
    {
      // The timestamp header is in milliseconds, e.g. 1,500,000,000 ns gives "1500". The
      // replication state is "<fabric>:<sequence>", which later code parses back.
      TxMultiPutRequest.Part part = TxMultiPutRequest.Part.builder().setTable(_currentTableSchema.getName())
          .setSubkey(getKeys(_currentTableSchema,e))
          .setContent(ContentType.AVRO_BINARY, schemaVersion, getEventValueBytes(e))
          .setHeader("X-ESPRESSO-Timestamp", e.timestampInNanos()/1000000 + "")
          .setHeader("X-ESPRESSO-Flags", "0")
          .setHeader("X-ESPRESSO-Replication-State", _fabricName + ":" + e.sequence())
          .build();

      _currentTransactionEventList.add(part);
      // Only upsert bytes are counted, matching getEventBatchDataSize, which counts deletes as 0,
      // so getPendingDataSize compares like with like.
      _totalDBusEventByteCount.addAndGet(part.getContent().length);
    }
    else if(e.getOpcode() == DbusOpcode.DELETE)
    {
      DeleteRequest.Builder builder = DeleteRequest.builder(_currentTableSchema.getDBName(),_currentTableSchema.getName(),getKeys(_currentTableSchema,e));

      DeleteRequest request = builder.setHeader("X-ESPRESSO-Timestamp", e.timestampInNanos()/1000000 + "")
          .setHeader("X-ESPRESSO-Flags", "0")
          .setHeader("X-ESPRESSO-Replication-State",  _fabricName + ":" + e.sequence())
          .build();

      _currentTransactionEventList.add(request);
    }
    else
    {
      // Events of any other opcode are dropped but still counted below.
      LOG.error("DbusEvent has Opcode null " + _partitionName);
    }

    _totalDBusEventCount.incrementAndGet();
    return ConsumerCallbackResult.SUCCESS;
  }

  @Override
  public long getLatestProcessedSequence()
  {
    return _latestReplicatedSCNSeq.get();
  }

  /**
   * Builds the subkey array for the event's key.
   */
  public static String[] getKeys(TableSchema tableSchema, DbusEvent event)
  {
    // The array has one slot per key part of the table.
    List<KeyPartType> keyList = tableSchema.getKeyPartTypes();
    String[] keys = new String[keyList.size()];
    if(event.isKeyNumber()) {
      // A numeric key fills the first slot only.
      keys[0]=new Long(event.key()).toString();
    }
    else{
      byte[] keyBytes = event.keyBytes();
      // Non-numeric keys are decoded from the raw key bytes using the table schema, and its result
      // replaces the array.
      ReplicatedKeyDeserializer keyDecoder=new ReplicatedKeyDeserializer(tableSchema);
      keys = keyDecoder.getKeyParts(keyBytes);
    }
    return keys;
  }

  /**
   * Sends a batch asynchronously; the outcome arrives through callback or onError. The type of the
   * first element picks the path: all upsert parts go into one multi-put, and a delete is sent
   * alone. Returns true on shutdown without sending.
   */
  boolean forwardEventBatch(List<List<Object>> eventListBatch)
  {
    if(_shutdownFlag.get())
    {
      LOG.info("Already shutdown, skip forwarding " + _partitionName);
      return true;
    }
    _currentForwardingBatchStartTime.set(System.currentTimeMillis());
    // Requires a non-empty batch whose first transaction is non-empty.
    Object firstRequest = eventListBatch.get(0).get(0);
    if (firstRequest instanceof TxMultiPutRequest.Part)
    {
      LOG.info(_partitionName + " start forward event batch " + _totalBatchesSentCount + " . content: " +
               eventListBatch.size() + " transactions");
      TxMultiPutRequest.Part firstPart = (TxMultiPutRequest.Part)firstRequest;

      String [] keys = firstPart.getSubkey();

      TxMultiPutRequest.Builder builder = TxMultiPutRequest.builder();
      // The whole multi-put is keyed by the first subkey of its first part.
      builder.setDatabase(_dbName)
          .setKey(keys[0])
          .setRequestTimeoutMillis(DR_REQUEST_TIMEOUT);

      // check if current batch is out-of-order
      // the first event in first transaction in the batch
      TxMultiPutRequest.Part veryfirstPartInTransaction = (TxMultiPutRequest.Part)eventListBatch.get(0).get(0);
      String firstTransactionSeq = veryfirstPartInTransaction.getHeaders().get("X-ESPRESSO-Replication-State");
      // Strips the "<fabric>:" prefix. For fabric "A", the header "A:205" gives 205.
      long firstSeq = Long.parseLong(firstTransactionSeq.substring((_fabricName + ":").length()));

      // Example: the last acknowledged sequence is 100 and this batch starts at 102, so a warning
      // is logged, but the batch is still sent.
      if(_latestReplicatedSCNSeq.get() > -1 && (firstSeq != _latestReplicatedSCNSeq.get() + 1))
      {
        LOG.warn(_partitionName + " has in-consecutive forwarding seq : " + firstSeq +
                 " last :" + _latestReplicatedSCNSeq);
      }

      for(List<Object> transactionEventList : eventListBatch)
      {

        TxMultiPutRequest.Part firstPartInTransaction = (TxMultiPutRequest.Part)transactionEventList.get(0);
        String transactionSeq = firstPartInTransaction.getHeaders().get("X-ESPRESSO-Replication-State");

        LOG.info(_partitionName + " scn " + transactionSeq + " with " + transactionEventList.size()  + " events");
        for(Object eventObj : transactionEventList)
        {
          if(eventObj instanceof TxMultiPutRequest.Part)
          {
            TxMultiPutRequest.Part part = (TxMultiPutRequest.Part) eventObj;
            builder.addPart(part);
          }
          else
          {
            // A non-upsert element aborts the whole batch before anything is sent.
            LOG.error("Non-upsert request in a upsert batch. partition: " + _partitionName + " " + _totalBatchesSentCount);
            return false;
          }
        }
      }

      TxMultiPutRequest request = builder.build();

      try
      {
        _espressoClient.executeAsync(request, this);
      }
      catch (Exception e)
      {
        LOG.error("", e);
      }
    }
    else if(firstRequest instanceof DeleteRequest)
    {
      // onEndDataEventSequence queues each delete as a batch of one transaction holding one event,
      // and these checks enforce that shape.
      if(eventListBatch.size() != 1)
        throw new RuntimeException("eventListBatch size for DELETE must be 1. Actual:" + eventListBatch.size());
      List<Object>  transactionEventList = eventListBatch.get(0);

      if(transactionEventList.size() != 1)
        throw new RuntimeException("eventList size for DELETE must be 1, Actual : " + transactionEventList.size());
      DeleteRequest request = (DeleteRequest)firstRequest;
      return forwardEvent(request);
    }
    return false;
  }

  public static byte[] getEventValueBytes(DbusEvent event)
  {
    // Both branches copy the bytes from the current position to the limit; the reads advance the
    // position of the returned buffer.
    ByteBuffer valueBuffer = event.value();

    byte[] valueBytes = null;
    if (valueBuffer.hasArray()) {
      valueBytes = new byte[valueBuffer.remaining()];
      valueBuffer.get(valueBytes);
    } else {
      // no backing array, so we cannot avoid copying.
      valueBytes = new byte[valueBuffer.limit() - valueBuffer.position()];
      valueBuffer.get(valueBytes);
    }

    return valueBytes;
  }

  long getDbusDataEventSize(DbusEvent event)
  {
    ByteBuffer valueBuffer = event.value();
    // With a backing array this returns the length of the whole array rather than the remaining
    // bytes.
    if (valueBuffer.hasArray())
      return valueBuffer.array().length;
    else
      return valueBuffer.limit() - valueBuffer.position();
  }

  /**
   * Sums the content bytes of upsert parts. Deletes add nothing, and any other element is cast to
   * a part.
   */
  long getEventBatchDataSize(List<List<Object>> batch)
  {
    long size = 0;

    for (List<Object> transactionList : batch)
    {
      for(Object eventObj : transactionList)
      {
        if(eventObj instanceof DeleteRequest)
        {
          size += 0;
        }
        else
        {
          TxMultiPutRequest.Part part = ((TxMultiPutRequest.Part)eventObj);
          size += part.getContent().length;
        }
      }
    }
    return size;
  }

  /**
   * Returns true once the request is handed to the client; the response arrives later through
   * callback.
   */
  boolean forwardEvent(DeleteRequest request)
  {
    try
    {
      _espressoClient.executeAsync(request, this);
      return true;
    }
    catch (Exception e)
    {
      LOG.error("", e);
      return false;
    }
  }

  @Override
  public void shutdown()
  {
    LOG.info("Data forwarder shutdown " + _partitionName);
    // Stops the periodic check and makes later sends no-ops; the shared timer itself and any
    // queued batches are left as they are.
    _shutdownFlag.set(true);
    _checkEventListTask.cancel();
  }

  @Override
  public void onStartSource(String source, Schema sourceSchema)
  {
    try
    {
      LOG.info("onStartSource " + source);
      // The source name is split into database and table; the database is kept for the multi-puts.
      EspressoSchemaName espressoSchemaName = EspressoSchemaName.create(source);
      String dbName = espressoSchemaName.getDbName();
      _dbName = dbName;
      String tableName = espressoSchemaName.getTableName();
      _currentTableSchema = _schemaRetriever.getTableSchema(dbName, tableName);
    }
    catch(Exception e)
    {
      LOG.error("onStartSource failed :" + source, e);
      // A failed lookup leaves a null schema, which onDataEvent dereferences for every following
      // event.
      _currentTableSchema = null;
    }
  }

  @Override
  public void onStartDataEventSequence(SCN startScn)
  {
    LOG.info(_partitionName + " " +((SingleSourceSCN)(Object)startScn).getSequence() + " start");
    // A fresh list per transaction, so lists already placed in batches are not changed.
    _currentTransactionEventList = new LinkedList<Object>();
  }

  @Override
  public synchronized void onEndDataEventSequence(SCN endScn)
  {
    LOG.info(_partitionName + " " +((SingleSourceSCN)(Object)endScn).getSequence() + " end");

    // Requires at least one event in the transaction.
    Object firstEvent = _currentTransactionEventList.get(0);
    boolean upsertsOnly = true;
    for (Object e : _currentTransactionEventList)
    {
      upsertsOnly = upsertsOnly && e instanceof TxMultiPutRequest.Part;
    }
    if (firstEvent instanceof TxMultiPutRequest.Part && upsertsOnly)
    {
      // The checksum transaction first flushes any pending batch, then goes out as a batch of its
      // own, so it never shares a request with other transactions.
      if(((TxMultiPutRequest.Part)firstEvent).getTable().equals("checksum_esp"))
      {
        // end current batch and forward this batch immediately.
        LOG.info("Ending a transaction with checksum_esp " + _partitionName + " " + _currentTransactionEventList.size());

        if(_currentLoadingBatch.size() > 0)
        {
          releaseCurrentBatchToSendList();
        }
        _currentLoadingBatch.add(_currentTransactionEventList);
        releaseCurrentBatchToSendList();
      }
      else
      {
        // If past maxBatchSize, don't add transaction to _currentLoadingBatch.
        if(_currentBatchSize.get() <= _maxBatchSize)
        {
          // Example with the 131072 limit: a batch at 130000 bytes takes a 2000-byte transaction,
          // reaches 132000 and is released.
          _currentLoadingBatch.add(_currentTransactionEventList);
          for (Object e : _currentTransactionEventList)
          {
            if (!(e instanceof TxMultiPutRequest.Part))
              continue;
            TxMultiPutRequest.Part part = ((TxMultiPutRequest.Part)e);
            _currentBatchSize.addAndGet(part.getContent().length);
          }
          if(LOG.isDebugEnabled())
          {
            LOG.debug(_partitionName + " "  + "adding into transaction batch " + System.identityHashCode(_currentLoadingBatch)
                +  " batchsize:" + _currentBatchSize.get());
            if (_currentBatchSize.get() == _maxBatchSize) {
              LOG.debug(_partitionName + " _currentBatchSize equals _maxBatchSize");
            }
          }
          if(_currentBatchSize.get() > _maxBatchSize)
          {
            releaseCurrentBatchToSendList();
          }
        }
      }
    }
    else if(firstEvent instanceof DeleteRequest || firstEvent instanceof TxMultiPutRequest.Part)
    {
      LOG.info(_partitionName + " forwarding a delete transaction");
      // Pending upserts are flushed first, so they are sent before the deletes that follow them.
      if(_currentLoadingBatch.size() > 0)
      {
        releaseCurrentBatchToSendList();
      }

      // each event of a transaction with deletes is forwarded as its own batch, an upsert batch holds upserts only
      for(Object e : _currentTransactionEventList)
      {
        List<Object> individualDeleteList = new ArrayList<Object>();
        individualDeleteList.add(e);
        _currentLoadingBatch.add(individualDeleteList);
        // Each release sends at once if nothing is in flight and no error is set; otherwise the
        // batch waits in the queue.
        releaseCurrentBatchToSendList();
      }

    }
    else
    {
      LOG.error(_partitionName + " unsupported request " + firstEvent.getClass().getName());
    }
    // Marks activity, so the timer waits a full idle window before releasing what was just added.
    _lastEventListTimeStamp.set(System.currentTimeMillis());
  }

  /**
   * Queues the loading batch, then starts a send if none is in flight and no error is pending.
   * Because the queue is FIFO, the batch taken may be an older one, not the one just added.
   */
  void releaseCurrentBatchToSendList()
  {
    if(_currentLoadingBatch.size() > 0)
    {
      _batchSendList.add(_currentLoadingBatch);
      _currentBatchSize.set(0);
      _currentLoadingBatch = new LinkedList<List<Object>> ();
      if(LOG.isDebugEnabled())
        LOG.debug(_partitionName + " " + " new transaction batch :" + _currentLoadingBatch);
    }
    else
    {
      LOG.error("Partition " + _partitionName + " Current DR event batch is empty");
    }
    
    if(LOG.isDebugEnabled())
      LOG.debug("current forwarding batch :" + (_currentForwardingBatch != null ? "" + _totalBatchesSentCount : "null") +
                " externalError: " + _externalErrorFlag + " " + _partitionName + " ");
    if(_currentForwardingBatch == null && !_externalErrorFlag.get())
    {
      try
      {
        // Normally the queue holds at least the batch just added, so take returns at once.
        _currentForwardingBatch = _batchSendList.take();
        forwardEventBatch(_currentForwardingBatch);
      }
      catch (InterruptedException e)
      {
        LOG.error("", e);
      }
    }

  }

  @Override
  public void onDatabusError(Throwable err)
  {
    LOG.error("DatabusError for partition " + _partitionName, err);
    // Only recorded for monitoring; forwarding continues.
    _needReBootstrapFlag.set(true);
  }

  @Override
  public long getPendingDataSize()
  {
    // Bytes received minus bytes acknowledged; both count upsert content only.
    return _totalDBusEventByteCount.get() - _totalBatchesSentByteCount.get();
  }

  @Override
  public long getDbusEventCount()
  {
    return _totalDBusEventCount.get();
  }

  @Override
  public long getDbusEventByteCount()
  {
    return _totalDBusEventByteCount.get();
  }

  @Override
  public long getForwardedBatchCount()
  {
    return  _totalBatchesSentCount.get();
  }

  @Override
  public int getExternalErrorPartitions()
  {
    // Returns 1 or 0, so the value counts this partition.
    return _externalErrorFlag.get() == true ? 1 : 0;
  }

  @Override
  public int getNumberOfPartitionsNeedBootstrap()
  {
    return _needReBootstrapFlag.get() == true ? 1: 0;
  }

  /**
   * Runs on the client's response thread, synchronized against the consumer and timer. It turns a
   * response into one status and then advances or retries.
   */
  public synchronized void callback(Object value)
  {
    LOG.info("forward event batch callback : " + _partitionName + " " + _totalBatchesSentCount);
    if(value instanceof EspressoClientResponse)
    {
      LOG.info("Response:" + ((EspressoClientResponse)value).toString());
    }

    ResponseStatus status = null;
    // For a put, the part statuses override the main status: OK, CREATED and NOT_MODIFIED count as
    // OK, and the first other status is kept. Parts [OK, X, OK] give X. With no parts, the main
    // status stands.
    if(value instanceof PutResponse)
    {
      PutResponse putResponse = (PutResponse)value;
      status = putResponse.getResponseStatus();
      LOG.info("Main put response : " + status.toString() + _partitionName);
      for (PutResponse.Part part : putResponse.getParts()) {
        switch (part.getResponseStatus()) {
          case OK:
          case CREATED:
          case NOT_MODIFIED:
            status = ResponseStatus.OK;
            continue;
          default:
            status = part.getResponseStatus();
            LOG.error("PutResponse has failed part : " +
                      (part.getContentLocation() != null ? part.getContentLocation() :  "null") +
                      " response :" + status.toString() + " " + _partitionName);
        }
        // stop at the first failed part
        if(status != ResponseStatus.OK)
          break;
      }
    }
    else if(value instanceof DeleteResponse)
    {
      DeleteResponse deleteResponse = (DeleteResponse)value;
      status = deleteResponse.getResponseStatus();
    }
    else
    {
      // Unknown responses change no state, so no next send or retry follows.
      LOG.error("Unknown callback response " + value);
      return;
    }
    long latencyInMilliseconds = System.currentTimeMillis() - _currentForwardingBatchStartTime.get();
    switch (status)
    {
      case OK:
      case CREATED:
      case NOT_MODIFIED:
        // Success clears the error flag, so queued batches can move and events are accepted again.
        _externalErrorFlag.set(false);
        long batchSize = getEventBatchDataSize(_currentForwardingBatch);
        _totalBatchesSentByteCount.addAndGet(batchSize);
        _totalBatchesSentCount.incrementAndGet();

        // The assumption is that the _currentForwardingBatch is a sequential set of per-source transactions
        Object lastRequest = _currentForwardingBatch.get(_currentForwardingBatch.size()-1).get(0);
        if (lastRequest instanceof TxMultiPutRequest.Part)
        {
          TxMultiPutRequest.Part part = (TxMultiPutRequest.Part)lastRequest;
          String replicationState = part.getHeaders().get("X-ESPRESSO-Replication-State");
          long originTimeStamp = Long.parseLong(part.getHeaders().get("X-ESPRESSO-Timestamp"));

          // End-to-end lag is now minus the origin timestamp header, which is in milliseconds.
          _monitor.reportBatchData(batchSize, latencyInMilliseconds, (System.currentTimeMillis() - originTimeStamp));

          _latestReplicatedSCNSeq.set(Long.parseLong(replicationState.substring((_fabricName + ":").length())));
        }
        LOG.info("forward event batch success : " + _partitionName + " " + _totalBatchesSentCount + " seq: "
                      + _latestReplicatedSCNSeq);
        // Clearing it before taking the next batch lets releaseCurrentBatchToSendList start a send
        // if the queue is empty.
        _currentForwardingBatch = null;
        try
        {
           // The size check keeps take from blocking the callback thread on an empty queue.
           if(_batchSendList.size() > 0){
             _currentForwardingBatch = _batchSendList.take();
             forwardEventBatch(_currentForwardingBatch);
           } else
           {
             LOG.info("No event batch to send " + _partitionName + " " + _totalBatchesSentCount);
           }
        }
        catch (InterruptedException e)
        {
          LOG.error("",e);
        }
        break;
      default:
        LOG.error(_partitionName + " Unable to forward request to remote router in " + latencyInMilliseconds  + "ms. Error code: " +
                      status.name() + " [HTTP code " + status.getCode() + "] " + _totalBatchesSentCount);
        // set an error flag, retry after
        _externalErrorFlag.set(true);
        _timer.schedule(new RetryTimerTask(),_retryTimeOnRemoteFailureMs);
        break;
    }
  }

  /**
   * Client-side failures follow the same path as a failed response: set the flag and schedule a
   * resend of the current batch.
   */
  public void onError(Throwable t)
  {
    LOG.error("Forwarding data failed for partition " + _partitionName + " " + _totalBatchesSentCount, t);
    _externalErrorFlag.set(true);
    _timer.schedule(new RetryTimerTask(),_retryTimeOnRemoteFailureMs);
  }
}
