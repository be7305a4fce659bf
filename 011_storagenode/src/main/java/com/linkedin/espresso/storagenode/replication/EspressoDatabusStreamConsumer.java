/*
 * Replays one partition's stream of replicated change events into local storage requests, grouping
 * them into transactions. The client calls back in order: start source, start sequence, data
 * events, end sequence. onStartSource resolves the table schema and key decoder.
 * onStartDataEventSequence compares the incoming SCN with the last committed one and opens a
 * transaction in the shared TransactionTracker. Each onDataEvent turns one event into a PUT or
 * DELETE request and adds it to the tracker, and onEndDataEventSequence commits the batch and
 * records its SCN. Any failed callback resets the tracker, and onError disables the partition,
 * after which most callbacks return ERROR.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.databus.client.SingleSourceSCN;
import com.linkedin.databus.client.consumer.AbstractDatabusCombinedConsumer;
import com.linkedin.databus.client.pub.ConsumerCallbackResult;
import com.linkedin.databus.client.pub.DatabusV3Consumer;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.DbusEvent;
import com.linkedin.databus.core.DbusOpcode;
import com.linkedin.databus2.core.DatabusException;
import com.linkedin.databus3.espresso.schema.EspressoSchemaName;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.impl.PartitionAwareEspressoRequest;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.util.ReplicatedKeyDeserializer;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatistics;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;

import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.log4j.Logger;

/*
 * This implements the main logic of processing a delta update stream
 * from the Master. The Databus client steams events according to
 * a logical replication protocol. See AbstractDatabusCombinedConsumer
 * for the sequence of callbacks received from the client for
 * different phases.
 *
 *
 * The Bootstrap phase of a partition is not supported by Espresso, and
 * so the base method canBootstrap has to return false.
 *
 * The Bound/replay from SCN phase is implemented by replaying events in the
 * SCN order into regular Espresso requests and accumulating them (in a TransactionTracker).
 * We correctly follow transactionality of data against source, but
 * might end up with a different transactionality within espresso.
 *
 * We delegate the actual request forwarding work to the
 * EspressoLocalRequestProcessor instance
 *
 */
public class EspressoDatabusStreamConsumer extends AbstractDatabusCombinedConsumer
implements DatabusV3Consumer  {

  private final SchemaRetriever _schemaRetriever;
  /**
   * Built in onStartSource from the table schema; formEspressoRequest dereferences it, so it is
   * null until a source has started successfully.
   */
  private ReplicatedKeyDeserializer _keyDecoder;
  /**
   * Cluster coordinator used for generation-change consistency checks, for high-watermark debug
   * output and for disabling the partition in onError.
   */
  private ClusterStateCoordinator _clusterManagerAdmin;
  /**
   * Receives one ReplicationStatistics per start-sequence callback, with duplicate and skipped SCN
   * counts.
   */
  private final ReplicationStatMonitor _replicationStatsCollector;

  /**
   * Database, table and schema of the current source; replaced on each onStartSource and read for
   * every data event.
   */
  private String _dbName;
  private String _tableName;
  private TableSchema _tableSchema;

  private final Partition _partition;

  /**
   * Set only through setStartingPrimarySCN and handed to every commit; stays null if that setter
   * is never called.
   */
  private EspressoSCN _startingPrimarySCN;
  /**
   * SCN of the last transaction committed without discard; null until the first one, and while
   * null no duplicate or gap check is made.
   */
  private EspressoSCN _lastScn;
  /**
   * Shared with the consistency checker, which reads its in-progress state, SCN and request count
   * to validate the callback framing.
   */
  private final TransactionTracker _tracker;

  // Counter for duplicate events received by the consumer since last non-dup event.
  private int _dupEvents;

  /**
   * When true, a gap in sequence numbers within one generation fails the start-sequence callback;
   * otherwise the gap is logged and accepted.
   */
  private boolean _skippedSCNsAreErrors;

  /**
   * Either the real checker or the mock that accepts everything, chosen from the static config.
   */
  private final ConsistencyChecker _consistencyChecker;

  private static final String MODULE = EspressoDatabusStreamConsumer.class.getName();
  public final static Logger LOG = Logger.getLogger(MODULE);
  /**
   * Volatile, so the flag set in onError is seen by any thread making later callbacks; once true
   * it is never cleared here.
   */
  private volatile boolean _disabled = false;

  public EspressoDatabusStreamConsumer (StaticConfig config,
      EspressoLocalRequestProcessor espressoProcessor,
      SchemaRetriever schemaRetriever,
      ReplicationStatMonitor statsCollector,
      ClusterStateCoordinator clusterManagerAdmin,
      Partition partition) {
    // TODO: do the right thing with espresso exception: data inconsistency
    super(ConsumerCallbackResult.SUCCESS,  // onCheckpoint
        ConsumerCallbackResult.ERROR);   // onDataEventsStart/End

    // All five collaborators are required; config is not checked and is read just below, so a null
    // config throws NullPointerException.
    if (espressoProcessor == null || schemaRetriever == null ||
        statsCollector == null || clusterManagerAdmin == null ||
        partition == null) {
      throw new IllegalArgumentException("espressoProcessor is " + (espressoProcessor == null ? "" : "not" ) + "null; " +
          "schemaRetriever is " + (schemaRetriever == null ? "" : "not" ) + "null; " +
          "statsCollector is " + (statsCollector == null ? "" : "not" ) + "null; " +
          "clusterManagerAdmin is " + (clusterManagerAdmin == null ? "" : "not" ) + "null; " +
          "partition is " + (partition == null ? "" : "not" ) + "null; "
          );
    }

    _schemaRetriever = schemaRetriever;
    _clusterManagerAdmin = clusterManagerAdmin;
    _partition = partition;
    _lastScn = null;
    _tracker = new TransactionTracker(espressoProcessor, statsCollector, _partition);
    _replicationStatsCollector = statsCollector;
    // The mock checker skips the start/data/end framing and SCN-match checks.
    if (config.isUseMockConsistencyChecker())
    {
      _consistencyChecker = new MockConsistencyChecker(_tracker, _partition);
    }
    else
    {
      _consistencyChecker = new ConsistencyChecker(_tracker, _partition);
    }
    _dupEvents = 0;
    _skippedSCNsAreErrors = config.isSkippedSCNsAreErrors();
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public ConsumerCallbackResult onStartSource(String source, Schema sourceSchema) {
    // A disabled consumer refuses new sources so the client cannot resume streaming into a
    // disabled partition.
    if (_disabled)
    {
      LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      return ConsumerCallbackResult.ERROR;
    }
    ConsumerCallbackResult result;
    result = onStartDataSourceInternal(source);
    if (result != ConsumerCallbackResult.SUCCESS)
    {
      // Resetting on failure keeps a half-built transaction from surviving into later callbacks.
      _tracker.reset();
     }
    return result;
  }
  
  private ConsumerCallbackResult onStartDataSourceInternal(String source)
  {
    boolean isError = false;
  	try {
      LOG.debug("Started Source for partition " + _partition + ": " + source);
      // The source name is split into database and table; the assert runs only when assertions are
      // enabled, so otherwise a mismatched database is not caught here.
      EspressoSchemaName espressoSchemaName = EspressoSchemaName.create(source);
      _dbName = espressoSchemaName.getDbName();
      assert(_dbName.equals(_partition.getDbName()));
      _tableName = espressoSchemaName.getTableName();
      // A schema lookup failure throws EspressoException, and a bad source name throws
      // DatabusException; both make the callback return ERROR.
      _tableSchema = _schemaRetriever.getTableSchema(_dbName,_tableName);
      _keyDecoder = new ReplicatedKeyDeserializer(_tableSchema);
    } catch (EspressoException e) {
      isError = true;
      LOG.error("Error populate schema for partition " + _partition + " onStartSource from databus consumer" + e.getMessage(), e);
    } catch (DatabusException e) {
      isError = true;
      LOG.error("Error extract schema names for partition " + _partition + " onStartSource from databus consumer" + e.getMessage(), e);
    }
  	if(isError){
  		return ConsumerCallbackResult.ERROR;
  	}
  	return ConsumerCallbackResult.SUCCESS;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ConsumerCallbackResult onDataEvent(DbusEvent e, DbusEventDecoder eventDecoder)
  {
    if (_disabled)
    {
      LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      return ConsumerCallbackResult.ERROR;
    }
    ConsumerCallbackResult result;
    result = onDataEventInternal(e, eventDecoder);
    if (result != ConsumerCallbackResult.SUCCESS)
    {
      _tracker.reset();
    }
    return result;
  }
  
  private ConsumerCallbackResult onDataEventInternal(DbusEvent e, DbusEventDecoder eventDecoder)
  {
    // Read before the checks so the tracker gets the event's creation time in nanoseconds.
    long createTime =  e.timestampInNanos();
    EspressoSCN scn = new EspressoSCN(e.sequence());
    // The checker requires an open transaction and an event SCN equal to the SCN that opened it;
    // otherwise the event is rejected.
    if (! _consistencyChecker.onDataEvent(scn))
    {
      return ConsumerCallbackResult.ERROR;
    }
    _tracker.setCreateTime(createTime);
    DefaultEspressoRequest espressoRequest = formEspressoRequest(e, eventDecoder);
    // A null request means the document schema or the request could not be built;
    // formEspressoRequest has already logged why.
    if (espressoRequest == null)
    {
      return ConsumerCallbackResult.ERROR;
    }
    _tracker.addRequest(espressoRequest);

    // The guard avoids building the string and querying the coordinator's primary SCN when debug
    // logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Acccumulated Dbus Event:" + _partition + ": " +
          Arrays.toString(espressoRequest.getKeyURI()) +
          ":eventScn=" + scn + ",current highwatermark=" +
          _clusterManagerAdmin.getPrimarySCN(espressoRequest.getDbName(), _partition.getPartitionId()));
    }
    return ConsumerCallbackResult.SUCCESS;
  }


  private DefaultEspressoRequest formEspressoRequest(DbusEvent e, DbusEventDecoder eventDecoder)
  {
    // Only UPSERT and DELETE are mapped; with assertions off, any other opcode leaves the type
    // UNKNOWN and the request is still built.
    EspressoRequest.Type requestType = EspressoRequest.Type.UNKNOWN;
    DbusOpcode opCode = e.getOpcode();
    switch(opCode)
    {
    case UPSERT:
      requestType = EspressoRequest.Type.PUT;
      break;
    case DELETE:
      requestType = EspressoRequest.Type.DELETE;
      break;
    default:
      assert(false) : "Bad DbusOpCode" + opCode;
    break;
    }

    byte[] keyBytes = e.keyBytes();
    // The raw key is split into its parts using the table schema's key layout, then combined with
    // the current database and table.
    String[] keyParts = _keyDecoder.getKeyParts(keyBytes);
    PartitionUnawareResourceKey resourceKey = new PartitionUnawareResourceKey(_dbName, _tableName, keyParts);
    // Force espresso scn to exercise the same logic
    EspressoSCN sequence = new EspressoSCN(e.sequence());

    byte[] requestData;
    // A buffer without a backing array is copied from position to limit, and get advances its
    // position; for example position 4 and limit 20 copy 16 bytes. An array-backed buffer is used
    // directly without copying.
    if (! e.value().hasArray())
    {
      requestData = new byte[e.value().limit()-e.value().position()];
      e.value().get(requestData);
    }
    else
    {
      requestData = e.value().array();
    }
    // The payload schema version selects the document schema, whose storage encoding is put on the
    // request, and is also stored on the request itself.
    int schemaVersion = eventDecoder.getPayloadSchema(e).getVersion();
    DefaultEspressoRequest espressoRequest = null;
    try{
    	// An unknown version throws EspressoException, caught below, so the method returns null
    	// and the event fails.
    	DocumentSchema	ds = _schemaRetriever.getDocumentSchemaByVersion(_dbName, _tableName, schemaVersion);
        // Rows of the checksum_esp table get a partition-aware key carrying the key-part count and
        // this partition's id; all other tables keep the partition-unaware key.
        if (_tableName.equals("checksum_esp")) {
    	  espressoRequest = new PartitionAwareEspressoRequest(requestType,
        		  new PartitionAwareResourceKey(resourceKey, _tableSchema.getKeyPartTypes().size(),
        				  _partition.getPartitionId()),
        				  null, requestData, null);
        } else {
          espressoRequest = new DefaultEspressoRequest(requestType, resourceKey,
    	          null, requestData, null);
        }
    	espressoRequest.setScn(sequence);
    	espressoRequest.setRequestEncodingType(ds.getStorageEncoding());
    	// Nanoseconds are converted to milliseconds by integer division, e.g. 1,500,000,000 ns
    	// becomes 1500 ms.
    	espressoRequest.setAbsoluteTimestamp(e.timestampInNanos()/1000000L);
    	// Marks the request as coming from replication rather than from a client write.
    	espressoRequest.setIsDatabusConsumerReplicationEvent();
    	espressoRequest.setRequestSchemaVersion(schemaVersion);

    } catch (InvalidEspressoRequestException e1) {
      LOG.error("InvalidEspressoRequest for partition " +  _partition + ":" + e1.getMessage(), e1);
    } catch (EspressoException e2) {
    	LOG.error("Could not find document schema version " + _partition + "." + _tableName +"." + schemaVersion + ":" +  e2);
    }
    return espressoRequest;
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public ConsumerCallbackResult onStartDataEventSequence(SCN startscn)
  {
    if (_disabled)
    {
      LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      return ConsumerCallbackResult.ERROR;
    }
    // A fresh statistics object per sequence; it is reported below even when the start fails, so
    // duplicate and gap counts are never lost.
    ReplicationStatistics rstats = new ReplicationStatistics();
    ConsumerCallbackResult result;
    result = onStartDataEventSequenceInternal(startscn, rstats);

    // The monitoring unit is always tagged PUT, whatever operations the transaction contains.
    MonitoringUnit monUnit = new MonitoringUnit(_partition.getDbName(), _partition.getPartitionId(),
    													EspressoRequest.Type.PUT);
    _replicationStatsCollector.notify(rstats, monUnit);

    if (result != ConsumerCallbackResult.SUCCESS){
    	_tracker.reset();
    }
    return result;
  }

  /**
   * Compares the incoming SCN with _lastScn. For example, with last generation 3 and sequence 10:
   * generation 2 is a duplicate and is discarded; generation 4 triggers a coordinator consistency
   * check; generation 3 with sequence 10 or lower is a duplicate; sequence 11 is the normal
   * successor; sequence 14 is a gap of 4.
   */
  private ConsumerCallbackResult onStartDataEventSequenceInternal(SCN startScn, ReplicationStatistics	rstats)
  {
    boolean discardTxn = false;
    LOG.debug("Starting transaction partition " + _partition + " for SCN=" + startScn);
    // Only single-source SCNs carry the sequence number that EspressoSCN is built from.
    if (!(startScn instanceof SingleSourceSCN)) {
      LOG.error("SCN not instance of SingleSourceSCN partition " + _partition + ":" + startScn.toString());
      return ConsumerCallbackResult.ERROR;
    }
    EspressoSCN scn = new EspressoSCN(((SingleSourceSCN)startScn).getSequence());
    // Fails if a previous transaction is still open, i.e. no end or rollback arrived for it.
    if (! _consistencyChecker.onStartDataEventSequence(scn))
    {
      return ConsumerCallbackResult.ERROR;
    }
    // The first sequence after construction is accepted with no duplicate or gap check.
    if (_lastScn != null)
    {
      if (scn.getGeneration() < _lastScn.getGeneration())
      {
        _dupEvents++;
        LOG.warn("Re-delivery of event from a previous generation:partition=" + _partition + ",lastScn=" + _lastScn +
            ",eventScn=" + scn);
        // The transaction is still opened, flagged for discard, so the following data and end
        // callbacks keep the normal framing; onEndDataEventSequence then leaves _lastScn unchanged
        // for it.
        discardTxn = true;
        rstats.setDupScns(1);

      }
      else if (scn.getGeneration() > _lastScn.getGeneration())
      {
        // New generation: check that we did not miss anything
        // First with the last scn last generation
        try {
          // Builds the SCN just after the last one seen in the old generation and asks the
          // coordinator to confirm that nothing was missed between the two generations; any
          // exception fails the callback. The new generation's own sequence is not compared.
          EspressoSCN sanityGenEnd = new EspressoSCN (_lastScn.getGeneration(), _lastScn.getSequence() +1);
          _clusterManagerAdmin.checkConsistency(_partition.getDbName(), _partition.getPartitionId(),
              sanityGenEnd, _lastScn.getGeneration(), scn.getGeneration());
        } catch (Exception e) {
          LOG.error("ClusterManager consistency check failed:partition=" + _partition + ":" + e);
          return ConsumerCallbackResult.ERROR;
        }
      }
      else if (scn.getSequence() <= _lastScn.getSequence())
      {
        _dupEvents++;
        // Only every 100th consecutive duplicate is logged at warn level, e.g. at counts 100 and
        // 200.
        if ((_dupEvents % 100) == 0)// Let's not flood the log
        {
          LOG.warn("Ongoing " + _dupEvents + " duplicate events for partition " + _partition +
              " before this eventScn=" + scn);
        }

        LOG.debug("Re-delivery of event within current generation:partition=" + _partition + ",lastScn=" + _lastScn +
            ",eventScn=" + scn);
        discardTxn = true;
        rstats.setDupScns(1);

      }
      else if (scn.getSequence() == _lastScn.getSequence() + 1)
      {
        // An in-order successor ends a run of duplicates; the run is reported once and the counter
        // cleared. The new-generation and gap branches leave the counter as it is.
        if (_dupEvents != 0)
        {
          LOG.warn("Received " + _dupEvents + " duplicate events for partition " + _partition +
              " before this eventScn=" + scn);
          _dupEvents = 0;
        }
      }
      else
      {
        LOG.error("Detected missing events:partition=" + _partition +  ",lastScn=" + _lastScn +
            ",eventScn=" + scn);
        // The statistic is the difference of sequence numbers, e.g. last 10 and incoming 14 gives
        // 4.
        rstats.setSkippedScns(scn.getSequence()-_lastScn.getSequence());
        if (_skippedSCNsAreErrors)
        {
          return ConsumerCallbackResult.ERROR;
        }
        else
        {
          LOG.warn("Accepting eventScn=" + scn + " for partition " + _partition +
              " after last seen SCN " + _lastScn );
        }
      }
    }
    try {
      // Reached for accepted and discarded sequences alike; if the tracker rejects the begin, the
      // callback fails and the caller resets the tracker.
      _tracker.begin(scn, discardTxn);
    } catch (InvalidEspressoRequestException e) {
      return ConsumerCallbackResult.ERROR;
    }
    return ConsumerCallbackResult.SUCCESS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ConsumerCallbackResult onEndDataEventSequence(SCN endscn)
  {
    if (_disabled)
    {
      LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      return ConsumerCallbackResult.ERROR;
    }
    ConsumerCallbackResult result;
    result = onEndDataEventSequenceInternal(endscn);
    if (result != ConsumerCallbackResult.SUCCESS)
    {
      _tracker.reset();
    }
    return result;

  }

  // TODO: Need to find out the exact semantics of this callback.
  /**
   * {@inheritDoc}
   */
  @Override
  public ConsumerCallbackResult onError(Throwable err)
  {
	// Only if you are not already disabled
    if (_disabled)
    {
      return ConsumerCallbackResult.SUCCESS;
    }
	// Disabling is attempted only once it succeeds; on failure the flag stays false, so a later
	// onError tries again.
	LOG.error("Received an onError callback from the DBus client. Disabling the partition " + _partition.toString(), err);
    ConsumerCallbackResult result;
    result = ConsumerCallbackResult.ERROR;

    try
    {
      // _disabled is set only after the coordinator accepts the disable, and the callback reports
      // SUCCESS only then; a SchedulerMessagingException leaves ERROR as the result.
      _clusterManagerAdmin.disablePartition(_partition);
      _disabled = true;
      result = ConsumerCallbackResult.SUCCESS;
    }
    catch (SchedulerMessagingException e)
    {
      LOG.error("Error while disabling a Partition " + _partition.toString(), e);
    }

    return result;
  }
  private ConsumerCallbackResult onEndDataEventSequenceInternal(SCN endscn)
  {
    LOG.debug("Ending transaction for partition=" + _partition + ",eventScn=" + endscn);

    // Same SCN type check as at sequence start, since the end SCN must match the SCN that opened
    // the transaction.
    if (!(endscn instanceof SingleSourceSCN)) {
      LOG.error("SCN for partition " + _partition + " not instance of SingleSourceSCN " + endscn.toString());
      return ConsumerCallbackResult.ERROR;
    }
    EspressoSCN scn = new EspressoSCN(((SingleSourceSCN)endscn).getSequence());

    // Besides matching the SCN, the real checker rejects an end callback when a non-discarded
    // transaction holds no requests.
    if (! _consistencyChecker.onEndDataEventSequence(scn))
    {
      return ConsumerCallbackResult.ERROR;
    }

    try {
      // The discard flag is read before commit so the choice to advance _lastScn follows the
      // transaction just committed.
      boolean discardTxn = _tracker.isToBeDiscarded();
      // Commit receives the starting primary SCN set by setStartingPrimarySCN, possibly null.
      _tracker.commit(_startingPrimarySCN);
      if (! discardTxn )
      {
        // Only committed, non-discarded transactions advance _lastScn, so duplicates never move
        // the point used for later gap and duplicate checks.
        _lastScn = scn;
      }
    } catch (Exception e) {
      // We do not roll back the partition here.
      LOG.error("Exception applying transaction partition=" + _partition + ",eventScn=" + endscn, e);
      // On failure _lastScn is unchanged and the public wrapper resets the tracker, so the
      // sequence is not marked as applied.
      return ConsumerCallbackResult.ERROR;
    }

    return ConsumerCallbackResult.SUCCESS;
  }

  /**
   * By default the DatabusClient requires all callbacks to succeed before moving to a new Checkpoint, i.e the onDataEvent callbacks
   * will not be invoked until all callbacks of the currently pending checkpoint are successful. Since we do not support checkpointing
   * the callback will be a no-op but has to return success
   */
  @Override
  public ConsumerCallbackResult onCheckpoint(SCN checkpointScn)
  {
    // Just return success if we are not part way through an event sequence.
    // If we receive a Checkpoint and we are disabled then we need to return error back to the client
    if(!_tracker.isInProgress() && !_disabled)
    {
      // Succeeds only between transactions on an enabled consumer, so the client never checkpoints
      // in the middle of a transaction.
      return ConsumerCallbackResult.SUCCESS;
    }
    else
    {
      if (_disabled)
      {
        LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      }
      return ConsumerCallbackResult.ERROR;
    }
  }

  @Override
  public ConsumerCallbackResult onRollback(SCN startScn)
  {
    // We do not support db so we can only rollback in the context of a txn
    if (_disabled)
    {
      LOG.warn("This consumer for partition " + _partition.toString()+ "has already been disabled");
      return ConsumerCallbackResult.ERROR;
    }
    // Inside a transaction the accumulated requests are dropped. Outside one only a log line is
    // written, and _lastScn is kept, so replayed sequences at or below it in the same generation
    // are treated as duplicates.
    if (_tracker.isInProgress())
    {
      LOG.info("Rolling back within a transaction: Partition=" + _partition + ":,Current SCN=" +
        _tracker.getSCN().getSCN() + ",to SCN=" + startScn);
      _tracker.reset();
    }
    else
    {
      LOG.info("Rolling back to " + startScn + "(partition=" + _partition + ",Last seen SCN="
          + (_lastScn == null ? "null" : _lastScn.getSCN()) + ")");
    }
    return ConsumerCallbackResult.SUCCESS;
  }

  /**
   *{@inheritDoc}
   */
  @Override
  public boolean canBootstrap()
  {
    // No support for bootstrap consumption at this moment
    return false;
  }

  /**
   * Must be set before transactions end for commits to see a starting primary SCN.
   */
  public void setStartingPrimarySCN(EspressoSCN startingSCN) {
    _startingPrimarySCN = startingSCN;
  }

  /*************
   * Config classes and sundry helpers
   *************/
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * By default a sequence gap fails the callback and the real consistency checker is used.
     */
    private boolean _skippedSCNsAreErrors = true;
    private boolean _useMockConsistencyChecker = false;

    public Config()
    {}

    public boolean isSkippedSCNsAreErrors() {
      return _skippedSCNsAreErrors;
    }
    public void setSkippedEventsAreErrors(boolean skippedSCNsAreErrors) {
      _skippedSCNsAreErrors = skippedSCNsAreErrors;
    }
    public boolean isUseMockConsistencyChecker() {
      return _useMockConsistencyChecker;
    }
    public void setUseMockConsistencyChecker(boolean useMockConsistencyChecker) {
      this._useMockConsistencyChecker = useMockConsistencyChecker;
    }

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // Copies the two flags into an immutable StaticConfig; no validation is done, so
      // InvalidConfigException is never thrown here.
      return new StaticConfig(_skippedSCNsAreErrors, _useMockConsistencyChecker);
    }
  }

  /**
   * Immutable snapshot read once by the consumer constructor.
   */
  public static class StaticConfig
  {
    private final boolean _skippedSCNsAreErrors;
    private final boolean _useMockConsistencyChecker;

    public StaticConfig(boolean skippedSCNsAreErrors,
        boolean useMockConsistencyChecker)
    {
      this._skippedSCNsAreErrors = skippedSCNsAreErrors;
      this._useMockConsistencyChecker = useMockConsistencyChecker;
    }

    public boolean isSkippedSCNsAreErrors() {
      return _skippedSCNsAreErrors;
    }
    public boolean isUseMockConsistencyChecker() {
      return _useMockConsistencyChecker;
    }
  }

  /**
   * Does consistency checks for an incoming event stream of
   * events grouped into data: <start, data+, end>
   */
  public static class ConsistencyChecker
  {
    /**
     * The same tracker the consumer fills, so its checks see the live transaction state.
     */
    private final TransactionTracker _tracker;
    private final Partition _partition;

    ConsistencyChecker(TransactionTracker tracker, Partition partition)
    {
      this._tracker = tracker;
      this._partition = partition;
    }
    public boolean onStartDataEventSequence(EspressoSCN scn) {
      if (_tracker.isInProgress())
      {
        LOG.error("Starting a transaction for partition " + _partition + " with SCN=" + scn
            + " when already in one with SCN=" + _tracker.getSCN());
        return false;
      }

      return true;
    }
    /**
     * Shared check for data and end callbacks: a transaction must be open and its SCN must equal
     * the callback's SCN; the flag only changes the log wording.
     */
    private boolean onDataEvent(EspressoSCN scn, boolean dataEvent)
    {
      if (! _tracker.isInProgress())
      {
        LOG.error("Cannot get a " + (dataEvent ? "data event" : "end sequence event") + "outside of a transaction for partition "
            + _partition);
        return false;
      }
      if (! scn.equals(_tracker.getSCN())) {
        LOG.error("Transaction start Partition=" + _partition + ",SCN(" + _tracker.getSCN()+ ") != "
          + (dataEvent ? "row" : "end") + "SCN(" + scn + ")");
        return false;
      }
      return true;
    }
    public boolean onDataEvent(EspressoSCN scn)
    {
      return onDataEvent(scn, true);
    }
    public boolean onEndDataEventSequence(EspressoSCN scn) {
      // An empty transaction is an error unless it was flagged for discard, where no requests are
      // expected to matter.
      if ( ! _tracker.isToBeDiscarded() && (_tracker.getNumRequests() == 0))
      {
        LOG.error("No accumulated requests for partition " + _partition + " in SCN=" + scn);
        return false;
      }
      return onDataEvent(scn, false);
    }
  }

  /**
   * Overrides the three public checks to return true, so no framing or SCN-match validation is
   * done; the private two-argument check is only reached through the overridden methods and so
   * never runs.
   */
  public static class MockConsistencyChecker extends ConsistencyChecker
  {
    public MockConsistencyChecker(TransactionTracker tracker,
        Partition partition)
    {
      super(tracker, partition);
    }
    @Override
    public boolean onStartDataEventSequence(EspressoSCN scn) {
      return true;
    }
    @Override
    public boolean onDataEvent(EspressoSCN scn)
    {
      return true;
    }
    @Override
    public boolean onEndDataEventSequence(EspressoSCN scn) {
      return true;
    }

  }


}
