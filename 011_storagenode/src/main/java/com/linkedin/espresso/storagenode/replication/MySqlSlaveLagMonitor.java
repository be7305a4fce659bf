/*
 * Samples a MySQL replica's replication state and estimates how far it trails its source, both as
 * time behind and as time to catch up. Each getSlaveLagStat call reads the replica's slave status
 * to find the source and, if the source changed, builds a new small pool to it. It then reads the
 * source's binlog file list and current position, and the replica's read and executed positions.
 * Positions become BinLogOffset values, and byte distances between them use the file sizes to span
 * binlog files. Per-call byte deltas feed rolling windows of the last WINDOW_SIZE samples, and
 * their means act as rates in bytes per call, so the state persists across calls and results are
 * measured in sampling intervals.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.store.connection.MySqlCustomConnectionPool;

import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.log4j.Logger;

public class MySqlSlaveLagMonitor
{
  private static Logger LOG = Logger.getLogger(MySqlSlaveLagMonitor.class);

  private static final String SHOW_SLAVE_STATUS = "SHOW SLAVE STATUS";
  private static final String SHOW_MASTER_LOGS  = "SHOW MASTER LOGS";
  private static final String SHOW_MASTER_STATUS  = "SHOW MASTER STATUS";
  /**
   * Number of recent samples kept in each history list and in each rolling rate window.
   */
  private static final int WINDOW_SIZE = 10;
  /**
   * Passed to Connection.isValid before each query.
   */
  private static final int TIMEOUT = 10; // in seconds

  final String            _slaveHostname;
  final int               _slavePort;
  /**
   * Last source address seen; createMasterConnPool compares it with the replica's current status
   * to decide whether to rebuild the pool, with null and 0 meaning none yet.
   */
  String                  _masterHostname  = null;
  int                     _masterPort      = 0;

  final ConnectionPool    _slaveConnPool;
  ConnectionPool          _masterConnPool  = null;

  // BinLogOffset is in the format of mysql-bin.000111:72064036
  // e.g. BinLogOffset(111, 72064036)
  class BinLogOffset
  {
    public String _logName;
    public int    _logPos;
    public final int _logNum;   // last part of binary file name
    /**
     * The number is zero-padded to at least six digits, so a number with more than six digits is
     * written out in full rather than cut short.
     */
    public BinLogOffset(int num, int pos)
    {
      _logNum = num;
      _logName = "mysql-bin" + String.format(".%06d", _logNum);
      _logPos = pos;
    }
    /**
     * The file number is the text after the last dot, so "mysql-bin.000111" gives 111; a name with
     * no dot or a trailing dot throws, and a non-numeric suffix throws NumberFormatException.
     */
    public BinLogOffset(String name, int pos) throws Exception
    {
      _logName = name;
      int dot_index = _logName.lastIndexOf('.');
      if (dot_index < 0 || dot_index == _logName.length() - 1)
      {
        throw new Exception("Invalid index of . in " + name);
      }
      _logNum = Integer.parseInt(_logName.substring(dot_index+1));
      _logPos = pos;
    }

    @Override public String toString()
    {
      return _logName + ':' + _logPos;
    }
    /**
     * Equality compares the rendered name:pos text, so two offsets whose names pad the same number
     * differently are unequal even though compareTo returns 0 for them.
     */
    @Override public boolean equals(Object obj)
    {
      if (obj instanceof BinLogOffset)
      {
        BinLogOffset that = (BinLogOffset) obj;
        if (this.toString().equals(that.toString()))
          return true;
      }
      return false;
    }

    // compare BinLogOffsets
    public int compareTo(BinLogOffset that)
    {
      // A null argument sorts below any offset.
      if (that == null)
        return 1;
      // Orders by file number first and by position within the file second; file names themselves
      // are not compared.
      if (this._logNum != that._logNum)
        return Integer.valueOf(this._logNum).compareTo(that._logNum);
      return Integer.valueOf(this._logPos).compareTo(that._logPos);
    }

    /**
     * Returns the bytes from val up to this offset, or 0 for a null val. Across files, it sums
     * File_size from val's file up to but not including this file, in the order SHOW MASTER LOGS
     * listed them, then adds the position difference. For example, val at file 110 pos 100, file
     * 110 of size 1000, and this at file 111 pos 50 give 1000 + 50 - 100 = 950.
     */
    public int subtract(BinLogOffset val, List<Map<String, Object>> binLogSizes)
    {
      if (val == null)
        return 0;
      long result = 0;
      if (!this._logName.equals(val._logName))
      {
        // find the index of val._logName in binLogSizes
        int index = 0;
        for (index = 0; index < binLogSizes.size(); index++)
        {
          String binlogFilename = (String) binLogSizes.get(index).get("Log_name");
          if (binlogFilename.equals(val._logName))
          {
            break;
          }
        }
        // Thrown when val's file is not in the list, for example once it has been purged from the
        // source.
        if (index == binLogSizes.size())
          throw new IllegalArgumentException("Could not find start binlog: \"" + val._logName + "\" in " + binLogSizes);

        // add the file sizes between index and this._logName
        for (; index < binLogSizes.size(); index++)
        {
          // If this file is listed before val's file, this loop never finds it and the call throws
          // below, so a cross-file subtract needs this offset to be the later one.
          String binlogFilename = (String) binLogSizes.get(index).get("Log_name");
          if (binlogFilename.equals(this._logName))
          {
            break;
          }
          // The cast needs the driver to return File_size as BigInteger.
          long fileSize = ((BigInteger)(binLogSizes.get(index).get("File_size"))).longValue();
          result += fileSize;
        }
        if (index == binLogSizes.size())
          throw new IllegalArgumentException("Could not find end binlog: \"" + this._logName + "\" in " + binLogSizes);
      }
      // Within one file this can be negative when this offset is the earlier one.
      result += (long) this._logPos - val._logPos;
      // Clamps the long sum into int range before narrowing.
      return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }
  }

  // queue of historical lag values
  class LagStat
  {
    /**
     * Holds the last WINDOW_SIZE byte lags; _rateStat holds the differences between consecutive
     * lags, so a positive mean means the lag is growing.
     */
    List<Integer>   _lagList = new ArrayList<Integer>();
    DescriptiveStatistics _rateStat = new DescriptiveStatistics(WINDOW_SIZE);

    public void add(Integer lag)
    {
      _lagList.add(lag);
      while(_lagList.size() > WINDOW_SIZE)
      {
        _lagList.remove(0);
      }

      Integer prevLag = null;
      // The first sample has no predecessor and adds no rate; lags of 500 then 300 add -200.
      if (_lagList.size() >= 2)
      {
        prevLag = _lagList.get(_lagList.size()-2);
      }
      if (prevLag != null)
      {
        _rateStat.addValue(lag - prevLag);
      }
    }
  }

  // queue of historical offset values
  class BinLogOffsetStat
  {
    List<BinLogOffset>   _offsetList = new ArrayList<BinLogOffset>();
    DescriptiveStatistics _rateStat = new DescriptiveStatistics(WINDOW_SIZE);

    /**
     * The delta added is the bytes advanced since the previous call. The offset is appended before
     * subtract runs, so if subtract throws, the list is updated but the rate window is not.
     */
    public void add(BinLogOffset offset, List<Map<String, Object>> binLogSizes)
    {
      _offsetList.add(offset);
      while(_offsetList.size() > WINDOW_SIZE)
      {
        _offsetList.remove(0);
      }

      BinLogOffset prevOffset = null;
      if (_offsetList.size() >= 2)
      {
        prevOffset = _offsetList.get(_offsetList.size()-2);
      }
      if (prevOffset != null)
      {
        _rateStat.addValue(offset.subtract(prevOffset, binLogSizes));
      }
    }
  }

  /**
   * Position histories for the source's write position, the replica IO thread's read position and
   * the replica SQL thread's executed position.
   */
  BinLogOffsetStat     _masterBinLogOffsetStat = new BinLogOffsetStat();
  BinLogOffsetStat     _slaveReadBinLogOffsetStat = new BinLogOffsetStat();
  BinLogOffsetStat     _slaveExecBinLogOffsetStat = new BinLogOffsetStat();

  /**
   * Byte-lag histories behind the source for the read and executed positions.
   */
  final LagStat        _slaveReadLagStat = new LagStat();
  final LagStat        _slaveExecLagStat = new LagStat();

  /**
   * Each value comes from div, so it is 0 when the lag is under 0.1 and infinity when the rate is
   * near zero or negative.
   */
  public static class SlaveLagData
  {
    /** if slave is stalled, it may mean Infinity */
    double _slaveReadSecondsBehindMaster    = 0;
    double _slaveExecSecondsBehindMaster    = 0;
    double _slaveReadCatchupSeconds     = 0;
    double _slaveExecCatchupSeconds     = 0;

    public double getSlaveReadSecondsBehindMaster() { return _slaveReadSecondsBehindMaster; }
    public void setSlaveReadSecondsBehindMaster(double value) { _slaveReadSecondsBehindMaster = value; }
    public double getSlaveExecSecondsBehindMaster() { return _slaveExecSecondsBehindMaster; }
    public void setSlaveExecSecondsBehindMaster(double value) { _slaveExecSecondsBehindMaster = value; }
    public double getSlaveReadCatchupSeconds() { return _slaveReadCatchupSeconds; }
    public void setSlaveReadCatchupSeconds(double value) { _slaveReadCatchupSeconds = value; }
    public double getSlaveExecCatchupSeconds() { return _slaveExecCatchupSeconds; }
    public void setSlaveExecCatchupSeconds(double value) { _slaveExecCatchupSeconds = value; }

    @Override public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("slaveRead_seconds_behind_master: " + _slaveReadSecondsBehindMaster + "\n");
      sb.append("slaveExec_seconds_behind_master: " + _slaveExecSecondsBehindMaster + "\n");
      sb.append("slaveRead_catchup_seconds: " + _slaveReadCatchupSeconds + "\n");
      sb.append("slaveExec_catchup_seconds: " + _slaveExecCatchupSeconds + "\n");
      return sb.toString();
    }
  }

  /**
   * The source pool is not created here; the first getSlaveLagStat call creates it.
   */
  public MySqlSlaveLagMonitor(String slaveHostname, int slavePort, ConnectionPool slaveConnPool)
  {
    _slaveHostname  = slaveHostname;
    _slavePort      = slavePort;
    _slaveConnPool  = slaveConnPool;
  }

  /**
   * Returns false when the replica status is empty or null, when Master_Host is null, or when
   * Slave_IO_Running is "No". It rebuilds the pool, with one to two connections, only when the
   * source address differs from the remembered one, and it shuts down the old pool before creating
   * the new one.
   */
  private boolean createMasterConnPool() throws EspressoException, IOException, InvalidConfigException
  {
    List<Map<String, Object>> resultList = executeQuery(_slaveConnPool, SHOW_SLAVE_STATUS);

    if (resultList == null || resultList.size() == 0)
    {
      LOG.info(_slaveHostname + ":" + _slavePort + " is NOT a slave");
      return false;
    }

    Map<String, Object> map = resultList.get(0);
    String masterHostname = (String) map.get("Master_Host");
    int masterPort = ((Long) map.get("Master_Port")).intValue();
    String slaveIORunning = (String) map.get("Slave_IO_Running");
    if (masterHostname == null || slaveIORunning.equalsIgnoreCase("No"))
    {
      LOG.info(_slaveHostname + ":" + _slavePort + " is NOT a slave or slaveIOThread is NOT running");
      return false;
    }

    // create master connection pool
    if (_masterHostname == null || _masterPort == 0
        || (!_masterHostname.equals(masterHostname)) || _masterPort != masterPort)
    {
      _masterHostname = masterHostname;
      _masterPort = masterPort;
      LOG.info("Create connection pool for master: \"" + masterHostname + ":" + masterPort + "\"");
      MySqlCustomConnectionPool.Config config = new MySqlCustomConnectionPool.Config();
      config.setHostname(masterHostname);
      config.setPort(masterPort);
      config.setMinConnections(1);
      config.setMaxConnections(2);

      // clean up old pool
      if (_masterConnPool != null)
      {
        _masterConnPool.shutDown();
      }
      _masterConnPool = new MySqlCustomConnectionPool(config.build());
    }
    return true;
  }

  /**
   * Returns the resultSets of the query
   */
  public List<Map<String, Object>> executeQuery(ConnectionPool connPool, String query)
  {
    List resultList = new ArrayList<Map<String, Object>>();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet resultSet = null;

    try
    {
      conn = connPool.getConnection();
      // we never allow exception to get surface up and let caller worry about it
      if (!conn.isValid(TIMEOUT))
      {
        LOG.error("Timeout waiting for " + conn + " to become valid. Evict it from pool.");
        connPool.evictConnection(conn);
        // Cleared so the finally block does not also release the evicted connection.
        conn = null;
        // Null tells an invalid connection apart from an empty result, although
        // createMasterConnPool treats both as not a replica.
        resultList = null;
        return resultList;
      }

      stmt = conn.prepareStatement(query);
      resultSet = stmt.executeQuery();
      while(resultSet.next())
      {
        Map<String, Object> map = new HashMap<String, Object>();
        resultList.add(map);
        int columnCount = resultSet.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++)
        {
          Object columnObj = resultSet.getObject(i);
          // Rows are keyed by getColumnName, so two columns with the same name keep only the last
          // value.
          String columnName = resultSet.getMetaData().getColumnName(i);
          map.put(columnName, columnObj);
        }
      }
      LOG.info("result for " + query + " -->\n " + resultList);
    }
    catch (SQLException e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the result set, then the statement, then returns the connection; if a close throws,
      // the connection is evicted instead of released.
      try
      {
        if (resultSet != null)
        {
          resultSet.close();
          resultSet = null;
        }
        if (stmt != null)
        {
          stmt.close();
          stmt = null;
        }
        if (conn != null)
        {
          connPool.releaseConnection(conn);
          conn = null;
        }
      }
      catch (SQLException e)
      {
        if (conn != null)
        {
          LOG.error("Exception in executeQuery: " + query + " using conn: " + conn + ". Evict connection from pool", e);
          connPool.evictConnection(conn);
          conn = null;
        }
      }
    }
    return resultList;
  }


  /**
   * Returns 0 when |a| is under 0.1, meaning no lag, and infinity when b is near zero or negative,
   * meaning no progress; otherwise a/b, so a 5000-byte lag at 1000 bytes per call gives 5. An
   * empty window's getMean is NaN, which passes both checks, so the first call returns NaN.
   */
  static double div(double a, double b)
  {
    if (Math.abs(a) < 0.1)
      return 0;
    if (Math.abs(b) < 0.1 || b < 0)
      return Double.POSITIVE_INFINITY;
    return a/b;
  }


  /**
   * Only the source pool is closed here; the replica pool passed to the constructor is left open.
   */
  public void shutdown()
  {
    if (_masterConnPool != null)
    {
      _masterConnPool.shutDown();
      _masterConnPool = null;
    }
  }

  /**
   * Null is returned when the host is not a running replica and when any step throws, since every
   * exception is caught and logged below.
   */
  public SlaveLagData getSlaveLagStat()
  {

    try
    {
      boolean success = createMasterConnPool();
      if (!success)
        return null;    // null is the error indicator

      List<Map<String, Object>> resultList;

      // get binlog offsets from master; compute master's binlog rate
      resultList = executeQuery(_masterConnPool, SHOW_MASTER_LOGS);
      LOG.debug("binLogSizes: " + resultList);
      List<Map<String, Object>> binLogSizes = resultList;

      resultList = executeQuery(_masterConnPool, SHOW_MASTER_STATUS);
      // A null or empty result here throws and is caught below.
      String logName = (String)(resultList.get(0).get("File"));
      // Position arrives as BigInteger and is narrowed to int.
      int logPos = ((BigInteger)(resultList.get(0).get("Position"))).intValue();
      BinLogOffset curMasterBinLogOffset = new BinLogOffset(logName, logPos);
      _masterBinLogOffsetStat.add(curMasterBinLogOffset, binLogSizes);
      LOG.debug("curMasterBinlogOffset: \"" + curMasterBinLogOffset + "\"");

      // get binlog offsets from slave, Read_Master_Log_Pos and Exec_Master_Log_Pos; compute rate
      resultList = executeQuery(_slaveConnPool, SHOW_SLAVE_STATUS);
      // Master_Log_File with Read_Master_Log_Pos mark how far the IO thread has read, while
      // Relay_Master_Log_File with Exec_Master_Log_Pos mark how far the SQL thread has executed.
      logName = (String)(resultList.get(0).get("Master_Log_File"));
      logPos = ((BigInteger)(resultList.get(0).get("Read_Master_Log_Pos"))).intValue();
      BinLogOffset curSlaveReadBinLogOffset = new BinLogOffset(logName, logPos);
      _slaveReadBinLogOffsetStat.add(curSlaveReadBinLogOffset, binLogSizes);

      logName = (String)(resultList.get(0).get("Relay_Master_Log_File"));
      logPos = ((BigInteger)(resultList.get(0).get("Exec_Master_Log_Pos"))).intValue();
      BinLogOffset curSlaveExecBinLogOffset = new BinLogOffset(logName, logPos);
      _slaveExecBinLogOffsetStat.add(curSlaveExecBinLogOffset, binLogSizes);
      LOG.debug("curSlaveBinlogOffset: \"" + curSlaveReadBinLogOffset + ", " + curSlaveExecBinLogOffset + "\"");

      // compute slave lag in bytes; compute catchup rate
      int slaveReadLag = curMasterBinLogOffset.subtract(curSlaveReadBinLogOffset, binLogSizes);
      _slaveReadLagStat.add(slaveReadLag);
      int slaveExecLag = curMasterBinLogOffset.subtract(curSlaveExecBinLogOffset, binLogSizes);
      _slaveExecLagStat.add(slaveExecLag);

      double masterRateMean    = _masterBinLogOffsetStat._rateStat.getMean();
      double slaveReadRateMean = _slaveReadBinLogOffsetStat._rateStat.getMean();
      double slaveExecRateMean = _slaveExecBinLogOffsetStat._rateStat.getMean();
      // Negated because a falling lag is progress, so a positive catch-up rate is the bytes of lag
      // removed per call.
      double slaveReadCatchupRateMean = -_slaveReadLagStat._rateStat.getMean();
      double slaveExecCatchupRateMean = -_slaveExecLagStat._rateStat.getMean();
      LOG.debug("masterRate: [" + masterRateMean + "]");
      LOG.debug("slaveRates: [" + slaveReadRateMean + ", " + slaveExecRateMean + "]");
      LOG.debug("slaveLags: [" + slaveReadLag + ", " + slaveExecLag + "]");
      LOG.debug("slaveCatchupRates: [" + slaveReadCatchupRateMean + ", " + slaveExecCatchupRateMean + "]");

      SlaveLagData lagData = new SlaveLagData();
      // Time behind is the lag divided by the replica's own advance rate, while catch-up time
      // divides the same lag by how fast that lag is shrinking.
      lagData._slaveReadSecondsBehindMaster = div(slaveReadLag, slaveReadRateMean);
      lagData._slaveExecSecondsBehindMaster = div(slaveExecLag, slaveExecRateMean);
      lagData._slaveReadCatchupSeconds  = div(slaveReadLag, slaveReadCatchupRateMean);
      lagData._slaveExecCatchupSeconds  = div(slaveExecLag, slaveExecCatchupRateMean);
      return lagData;
    }
    catch (Exception e)
    {
      LOG.error("Fail to get slave lag data.", e);
    }

    return null;
  }


}
