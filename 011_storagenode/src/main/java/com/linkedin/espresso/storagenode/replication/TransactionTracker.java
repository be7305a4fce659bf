/*
 * Collects the replicated requests of one transaction for one partition and applies them together
 * under the transaction's SCN. A caller calls begin, adds requests and optionally a create time,
 * then calls commit. commit sends one request as is, or wraps several into one multi-put or
 * multi-delete request, runs it through the local request processor, reports latency and SCN to
 * the replication monitor, and checks each response. A non-null _scn marks a transaction in
 * progress, and commit always resets the tracker so the next begin is accepted.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.storagenode.DefaultEspressoTask;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TransactionTracker
{
  private EspressoSCN _scn;
  List<EspressoRequest> _espReqList;
  private final EspressoLocalRequestProcessor _espressoProcessor;
  private final ReplicationStatMonitor _replicationStatsCollector;
  private final Partition _partition;
  private long _createTime;
  private boolean _discardTransaction;

  private static final String MODULE = TransactionTracker.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  public TransactionTracker(EspressoLocalRequestProcessor espressoProcessor, 
                            ReplicationStatMonitor replicationStatsCollector,
                            Partition partition)
  {
    this._espressoProcessor = espressoProcessor;
    this._replicationStatsCollector = replicationStatsCollector;
    this._partition = partition;
    _espReqList = new ArrayList<EspressoRequest>();
    reset();
  }
  
  public void reset()
  {
    _scn = null;
    _espReqList.clear();
    _createTime = 0; 
    _discardTransaction = false;
  }
  
  /**
   * Only one transaction at a time: begin fails while an SCN is held, so commit or reset must come
   * first. When discardTransaction is true, later requests are dropped and commit does nothing.
   */
  public void begin(EspressoSCN scn, boolean discardTransaction) throws InvalidEspressoRequestException
  {
    if (null != _scn)
    {
      LOG.error("Transaction currently in progress:SCN=" + _scn + ",partition=" + _partition);
      throw new InvalidEspressoRequestException("Transaction currently in progress(SCN=" + _scn + "),partition=" + _partition);
    }
    _scn = scn;
    _discardTransaction = discardTransaction;
  }
  
  public EspressoSCN getSCN()
  {
    return _scn;
  }
  
  public void addRequest(EspressoRequest req)
  {
    if (!_discardTransaction)
    {
      _espReqList.add(req);
    }
  }
  
  public void commit(EspressoSCN startingPrimarySCN) throws EspressoException, InvalidEspressoRequestException
  {
    EspressoRequest req;
    try
    {
      DefaultEspressoTask espressoTask = null;

      if (_discardTransaction)
      {
        return;
      }
      if (_espReqList.size() == 0)
      {
        LOG.warn("Ignoring null data:SCN=" + _scn + ",partition=" + _partition);
        return;
      }
      // The wrapped request's type and resource key come from the first request only: three
      // requests whose first is a DELETE become a MULTI_DELETE.
      if (_espReqList.size() == 1)
      {
        req = _espReqList.get(0);
        req.setScn(_scn);
        espressoTask = new DefaultEspressoTask(req);
      }
      else
      {
        PartitionUnawareResourceKey key = null;
        EspressoRequest.Type reqType = EspressoRequest.Type.MULTI_PUT;
        if (_espReqList.get(0).getType() == EspressoRequest.Type.DELETE)
        {
          reqType = EspressoRequest.Type.MULTI_DELETE;
        }
        
        key = _espReqList.get(0).getResourceKey();
        
        req = new DefaultEspressoRequest(reqType, key, null, null, _espReqList.toArray(new EspressoRequest[0]));
        req.setScn(_scn);
        req.setIsDatabusConsumerReplicationEvent();
        espressoTask = new DefaultEspressoTask(req);
      }
      
      // Requests older than the starting primary SCN skip the primary write, e.g. SCN 100 with a
      // starting SCN of 150 is marked so; a null starting SCN disables this.
      if (startingPrimarySCN != null && req.getScn().compareTo(startingPrimarySCN) < 0)
      {
        req.setSkipPrimaryWrite();
      }
      _espressoProcessor.process(espressoTask);
      RequestProcessingStats stats = req.getStats();
      // The elapsed time is taken in nanoseconds, so _createTime must be epoch nanoseconds: at
      // 1,000 ms and a create time of 999,000,000 ns the latency is 1,000,000 ns. If no create
      // time was set it stays 0 and the latency equals the whole current time.
      stats.setReplicationLatency(new TimeValue(
                                                System.currentTimeMillis() * 1000000 - _createTime,
                                                TimeUnit.NANOSECONDS));
      stats.setScn(_scn.getSCN());
      MonitoringUnit monUnit = new MonitoringUnit(_partition.getDbName(), _partition.getPartitionId(), req.getType());
      _replicationStatsCollector.notify(stats, monUnit);
      
      EspressoResponse response = espressoTask.getResponse();
      // A wrapped request returns one contained response per inner request, and each is checked
      // against the wrapper's type.
      if (null == response.getContainedResponses())
      {
        verifyResponse(req.getType(), req.getTableName(), response);
      }
      else
      {
        for (EspressoResponse rsp : response.getContainedResponses())
        {
          verifyResponse(req.getType(), req.getTableName(), rsp);
        }
        
      }
      
    }
    finally
    {
      reset();
    }
  }

  private void verifyResponse(EspressoRequest.Type type, String tableName, EspressoResponse response) throws EspressoException
  {
    OperationResult result = response.getOperationResult();

    switch (type)
    {
      case PUT:
      case MULTI_PUT:
        // Writes to the checksum_esp table may report SUCCESS; other tables must report INSERTED
        // or REPLACED, or an exception is thrown.
        if (tableName.equals("checksum_esp"))
        {
          if (result != OperationResult.INSERTED && result != OperationResult.SUCCESS)
          {
            throw new EspressoException("Error in espresso response:SCN=" + _scn + ",partition=" + _partition);
          }
        }
        else
        {
          if  (result != OperationResult.INSERTED && result != OperationResult.REPLACED)
          {
            throw new EspressoException("Error in espresso response:SCN=" + _scn + ",partition=" + _partition);
          }
        }
        break;
      case DELETE:
      case MULTI_DELETE:
        // A delete of a row that is already gone still passes. Types other than puts and deletes
        // are not checked.
        if  (result != OperationResult.DELETED && result != OperationResult.FAIL_NO_SUCH_ROW)
        {
          throw new EspressoException("Error in espresso response:SCN=" + _scn + ",partition=" + _partition);
        }
      default:
        break;
    }
  }
  
  public boolean isInProgress()
  {
    return (null != _scn);
  }
  
  public boolean isToBeDiscarded()
  {
    return _discardTransaction;
  }
  
  public int getNumRequests()
  {
    return _espReqList.size();
  }
  
  // Only the first create time after a reset is kept
  public void setCreateTime(long createTime)
  {
    if (_createTime == 0)
    {
      _createTime = createTime;
    }
  }

}
