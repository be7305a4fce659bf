/*
 * Samples a MySQL replica on a timer and estimates how far its replication trails its master, both
 * as seconds behind and as seconds needed to catch up. Each run asks the replica for its master,
 * creates or reuses a small pool to that master, then reads the master's current binlog position
 * and the replica's read and executed positions, and turns the distances between them into lags.
 * Windowed statistics keep the last ten samples of each position and lag, so their per-run changes
 * give mean rates, and lag divided by rate gives the reported times. Results go into one shared
 * SlaveLagData object that is handed to every subscribed listener after each run.
 */
package com.linkedin.espresso.tools.cluster;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.log4j.Logger;

public class MySqlSlaveLagMonitor
{
  private static Logger                  LOG                = Logger.getLogger(MySqlSlaveLagMonitor.class);

  private final static String            SHOW_SLAVE_STATUS  = "SHOW SLAVE STATUS";
  private final static String            SHOW_MASTER_LOGS   = "SHOW MASTER LOGS";
  private final static String            SHOW_MASTER_STATUS = "SHOW MASTER STATUS";

  /**
   * Number of recent samples kept per statistic. Both the offset and lag lists and the
   * DescriptiveStatistics rolling windows use it, so each rate is a mean over at most the last ten
   * changes.
   */
  private final static int               WINDOW_SIZE        = 10;

  /**
   * Seconds passed to Connection.isValid before a pooled connection is treated as dead and
   * evicted.
   */
  private final static int               TIMEOUT            = 10;

  /**
   * Tracks recent lag values and the change between each consecutive pair, so a shrinking lag
   * yields negative changes.
   */
  static class LagStat
  {
    List<Integer>       _lagList;
    DescriptiveStatistics _rateStat;

    LagStat()
    {
      _lagList = new ArrayList<Integer>();
      _rateStat = new DescriptiveStatistics(WINDOW_SIZE);
    }

    /**
     * The list is trimmed to WINDOW_SIZE before the previous entry is read, and that entry is
     * still at index size-2 after trimming. The first call records no rate; for example, lags 500
     * then 300 add -200 to the rate window.
     */
    public void add(Integer lag)
    {
      _lagList.add(lag);
      while (_lagList.size() > WINDOW_SIZE)
      {
        _lagList.remove(0);
      }

      Integer prevLag = null;
      if(_lagList.size() >= 2)
      {
        prevLag = _lagList.get(_lagList.size() - 2);
      }
      if(prevLag != null)
      {
        _rateStat.addValue(lag - prevLag);
      }
    }
  }

  /**
   * Uses the same windowing as LagStat but for binlog positions. The change between two samples
   * comes from BinLogOffset.subtract, with the master's log listing passed along.
   */
  static class BinLogOffsetStat
  {
    List<BinLogOffset>      _offsetList;
    DescriptiveStatistics  _rateStat;

    BinLogOffsetStat()
    {
      _offsetList = new ArrayList<BinLogOffset>();
      _rateStat = new DescriptiveStatistics(WINDOW_SIZE);
    }

    public void add(BinLogOffset offset, List<Map<String, Object>> binLogSizes)
    {
      _offsetList.add(offset);
      while (_offsetList.size() > WINDOW_SIZE)
      {
        _offsetList.remove(0);
      }

      BinLogOffset prevOffset = null;
      if(_offsetList.size() >= 2)
      {
        prevOffset = _offsetList.get(_offsetList.size() - 2);
      }
      if(prevOffset != null)
      {
        _rateStat.addValue(offset.subtract(prevOffset, binLogSizes));
      }
    }
  }

  /**
   * Holds the latest results. All four fields start at 0.0 and are overwritten on each successful
   * run, and positive infinity means no finite estimate could be formed.
   */
  public static class SlaveLagData
  {
    double _slaveReadSecondsBehindMaster;
    double _slaveExecSecondsBehindMaster;
    double _slaveReadCatchupSeconds;
    double _slaveExecCatchupSeconds;
    
    public SlaveLagData()
    {
      _slaveReadSecondsBehindMaster = 0.0;
      _slaveExecSecondsBehindMaster = 0.0;
      _slaveReadCatchupSeconds = 0.0;
      _slaveExecCatchupSeconds = 0.0;
    }
    
    public double getSlaveReadSecondsBehindMaster()
    {
      return _slaveReadSecondsBehindMaster;
    }
    
    public double getSlaveExecSecondsBehindMaster()
    {
      return _slaveExecSecondsBehindMaster;
    }
    
    public double getSlaveReadCatchupSeconds()
    {
      return _slaveReadCatchupSeconds;
    }
    
    public double getSlaveExecCatchupSeconds()
    {
      return _slaveExecCatchupSeconds;
    }
    
    @Override
    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("slaveRead_seconds_behind_master: " + _slaveReadSecondsBehindMaster + "\n");
      sb.append("slaveExec_seconds_behind_master: " + _slaveExecSecondsBehindMaster + "\n");
      sb.append("slaveRead_catchup_seconds: " + _slaveReadCatchupSeconds + "\n");
      sb.append("slaveExec_catchup_seconds: " + _slaveExecCatchupSeconds + "\n");
      return sb.toString();
    }
  }
  
  public interface SlaveLagDataListener
  {
    public void handleDataChange(SlaveLagData data);
  }

  /**
   * Timer task holding the per-replica state. The master host, port and pool are discovered on the
   * first run and may change between runs, while the replica side is fixed at construction.
   */
  static class SlaveLagMonitorTask extends TimerTask
  {
    final String          _slaveHostname;
    final int              _slavePort;
    String                 _masterHostname;
    int                     _masterPort;

    final ConnectionPool  _slaveConnPool;
    ConnectionPool        _masterConnPool;

    BinLogOffsetStat       _masterBinLogOffsetStat;
    BinLogOffsetStat       _slaveReadBinLogOffsetStat;
    BinLogOffsetStat       _slaveExecBinLogOffsetStat;
    
    LagStat                _slaveReadLagStat;
    LagStat                _slaveExecLagStat;
    
    SlaveLagData           _lagData;
    List<SlaveLagDataListener> _listeners;

    public SlaveLagMonitorTask(String slaveHostname,
                               int slavePort,
                               ConnectionPool slaveConnPool)
    {
      _masterHostname = null;
      _masterPort = 0;
      _masterConnPool = null;

      _slaveHostname = slaveHostname;
      _slavePort = slavePort;
      _slaveConnPool = slaveConnPool;

      _masterBinLogOffsetStat = new BinLogOffsetStat();
      _slaveReadBinLogOffsetStat = new BinLogOffsetStat();
      _slaveExecBinLogOffsetStat = new BinLogOffsetStat();
      
      _slaveReadLagStat = new LagStat();
      _slaveExecLagStat = new LagStat();
      
      _lagData = new SlaveLagData();
      _listeners = new ArrayList<SlaveLagDataListener>();

    }

    /**
     * Reads SHOW SLAVE STATUS on the replica to find its master, and throws EspressoException if
     * there is no row, no master host, or the IO thread reports No. A new two-connection pool is
     * built only when the master host or port differs from the previous run, and the old pool is
     * shut down first so a master switch does not leave it open.
     */
    private void createMasterConnPool() throws EspressoException, IOException, InvalidConfigException
    {
      // get master host
      List<Map<String, Object>> slaveStatus = executeQuery(_slaveConnPool,
                                                           SHOW_SLAVE_STATUS);
      if (slaveStatus == null || slaveStatus.size() == 0)
      {
        LOG.error(_slaveHostname + ":" + _slavePort + " is NOT a slave");
        throw new EspressoException(_slaveHostname + ":" + _slavePort + " is NOT a slave");
      }

      Map<String, Object> firstSlaveStatus = slaveStatus.get(0);
      String masterHostname = (String) firstSlaveStatus.get("Master_Host");
      int masterPort = ((Long) firstSlaveStatus.get("Master_Port")).intValue();
      String slaveIORunning = (String) firstSlaveStatus.get("Slave_IO_Running");
      if(masterHostname == null || slaveIORunning.equalsIgnoreCase("No"))
      {
        LOG.error(_slaveHostname + ":" + _slavePort + " is NOT a slave or slaveIOThread is NOT running");
        throw new EspressoException(_slaveHostname + ":" + _slavePort + " is NOT a slave or slaveIOThread is NOT running");
      }

      if (_masterHostname == null || _masterPort == 0 ||
          !_masterHostname.equals(masterHostname) ||
          _masterPort != masterPort)
      {
        _masterHostname = masterHostname;
        _masterPort = masterPort;

        System.out.println("Create connection pool for master: \""
                           + masterHostname + ":" + masterPort + "\"");
        MySqlCustomConnectionPool.Config config = new MySqlCustomConnectionPool.Config();
        config.setHostname(masterHostname);
        config.setPort(masterPort);
        config.setMinConnections(1);
        config.setMaxConnections(2);
        if (_masterConnPool != null)
        {
          _masterConnPool.shutDown();
        }
        _masterConnPool = new MySqlCustomConnectionPool(config.build());
      }
    }

    /**
     * Runs a query and returns each row as a map from column name to value. A connection that
     * fails validation within TIMEOUT is evicted and null is returned; an SQLException during the
     * query is printed, and the rows read so far are returned.
     */
    public List<Map<String, Object>> executeQuery(ConnectionPool connPool, String sql)
    {
      List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet resultSet = null;

      try
      {
        conn = connPool.getConnection();

        if (!conn.isValid(TIMEOUT))
        {
          LOG.error("Timeout waiting for " + conn + " to become valid. Evict it from pool.");
          connPool.evictConnection(conn);
          conn = null;
          return null;
        }

        stmt = conn.prepareStatement(sql);
        resultSet = stmt.executeQuery();
        while (resultSet.next())
        {
          Map<String, Object> resultMap = new HashMap<String, Object>();

          resultList.add(resultMap);
          int columnCount = resultSet.getMetaData().getColumnCount();
          for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++)
          {
            Object value = resultSet.getObject(columnIndex);
            String columnName = resultSet.getMetaData().getColumnName(columnIndex);
            resultMap.put(columnName, value);
          }
        }
        LOG.info("result for " + sql + " -->\n " + resultList);
      }
      catch (SQLException ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        try
        {
          if (resultSet != null)
          {
            resultSet.close();
          }
          if (stmt != null)
          {
            stmt.close();
          }
          // The connection goes back to the pool only if closing the result set and statement
          // succeeded. If either close throws, conn is still set and the catch below evicts it
          // instead.
          if (conn != null)
          {
            connPool.releaseConnection(conn);
            conn = null;
          }
        }
        catch (SQLException ex)
        {
          if (conn != null)
          {
            LOG.error("Exception in executeQuery: " + sql + " using conn: "
                + conn + ". Evict connection from pool", ex);
            connPool.evictConnection(conn);
            conn = null;
          }
        }
      }

      return resultList;
    }

    /**
     * Guarded division for time estimates. A dividend under 0.1 in magnitude gives 0, and a
     * divisor that is near zero or negative gives infinity. For example, div(5000, 1000) = 5.0,
     * div(5000, -20) = infinity and div(0, 0) = 0.0.
     */
    static double div(double dividend, double divisor)
    {
      if (Math.abs(dividend) < 0.1)
      {
        return 0.0;
      }
      else if (Math.abs(divisor) < 0.1 || divisor < 0.0)
      {
        return Double.POSITIVE_INFINITY;
      }
      else
      {
        return (dividend / divisor);
      }
    }

    /**
     * Closes only the master pool; the replica pool was passed in by the caller and is left open.
     */
    public void shutdown()
    {
      if (_masterConnPool != null)
      {
        _masterConnPool.shutDown();
        _masterConnPool = null;
      }
    }

    public synchronized void subscribeDataChange(SlaveLagDataListener listener)
    {
      _listeners.add(listener);
    }
    
    public synchronized void unsubscribeDataChange(SlaveLagDataListener listener)
    {
      _listeners.remove(listener);
    }
    /**
     * One sampling cycle. Offsets are recorded first, then lags, and only then are the window
     * means read, so each mean includes this run's change. Any exception is printed and the rest
     * of the cycle is skipped, which leaves the previous SlaveLagData values in place and the
     * windows as they stood at the failure.
     */
    @Override
    public void run()
    {
      try
      {
        createMasterConnPool();

        // The master's log listing is fetched once and reused by every subtraction in this run, so
        // all distances are measured against the same file sizes.
        List<Map<String, Object>> binLogSizes = executeQuery(_masterConnPool,
                                                             SHOW_MASTER_LOGS);
        LOG.debug("binLogSizes: " + binLogSizes);

        List<Map<String, Object>> masterStatusList = executeQuery(_masterConnPool,
                                                                  SHOW_MASTER_STATUS);
        String logName = (String) masterStatusList.get(0).get("File");
        int logPos = ((BigInteger) masterStatusList.get(0).get("Position")).intValue();
        BinLogOffset curMasterBinLogOffset = new BinLogOffset(logName, logPos);
        _masterBinLogOffsetStat.add(curMasterBinLogOffset, binLogSizes);

        LOG.debug("curMasterBinlogOffset: \"" + curMasterBinLogOffset + "\"");

        List<Map<String, Object>> slaveStatusList = executeQuery(_slaveConnPool,
                                                                 SHOW_SLAVE_STATUS);
        // Read_Master_Log_Pos is how far the replica IO thread has fetched, and
        // Exec_Master_Log_Pos below is how far the SQL thread has applied; both are in master log
        // coordinates.
        logName = (String) slaveStatusList.get(0).get("Master_Log_File");
        logPos = ((BigInteger) slaveStatusList.get(0).get("Read_Master_Log_Pos")).intValue();
        BinLogOffset curSlaveReadBinLogOffset = new BinLogOffset(logName, logPos);
        _slaveReadBinLogOffsetStat.add(curSlaveReadBinLogOffset, binLogSizes);

        logName = (String) slaveStatusList.get(0).get("Relay_Master_Log_File");
        logPos = ((BigInteger) slaveStatusList.get(0).get("Exec_Master_Log_Pos")).intValue();
        BinLogOffset curSlaveExecBinLogOffset = new BinLogOffset(logName, logPos);
        _slaveExecBinLogOffsetStat.add(curSlaveExecBinLogOffset, binLogSizes);

        LOG.debug("curSlaveBinlogOffset: \"" + curSlaveReadBinLogOffset + ", "
                  + curSlaveExecBinLogOffset + "\"");

        // get binlog lag
        int slaveReadLag = curMasterBinLogOffset.subtract(curSlaveReadBinLogOffset,
                                                          binLogSizes);
        // Read lag is the distance from the replica's fetched position to the master's current
        // position; exec lag below measures the same to the applied position, so it is at least as
        // large when both advance normally.
        _slaveReadLagStat.add(slaveReadLag);
        
        int slaveExecLag = curMasterBinLogOffset.subtract(curSlaveExecBinLogOffset,
                                                          binLogSizes);
        _slaveExecLagStat.add(slaveExecLag);

        // seconds behind master
        double masterRateMean = _masterBinLogOffsetStat._rateStat.getMean();
        double slaveReadRateMean = _slaveReadBinLogOffsetStat._rateStat.getMean();
        double slaveExecRateMean = _slaveExecBinLogOffsetStat._rateStat.getMean();

        // catch up rate
        double slaveReadCatchupRateMean = -_slaveReadLagStat._rateStat.getMean();
        double slaveExecCatchupRateMean = -_slaveExecLagStat._rateStat.getMean();

        LOG.debug("masterRate: [" + masterRateMean + "]");
        LOG.debug("slaveRates: [" + slaveReadRateMean + ", "
            + slaveExecRateMean + "]");
        LOG.debug("slaveLags: [" + slaveReadLag + ", " + slaveExecLag + "]");
        LOG.debug("slaveCatchupRates: [" + slaveReadCatchupRateMean + ", "
            + slaveExecCatchupRateMean + "]");

        // Seconds behind divides the current lag by how fast the replica itself advances, while
        // catch-up seconds divides it by how fast the lag shrinks. For example, a lag of 6000 with
        // a read rate of 2000 gives 3 seconds behind, and if the lag falls 500 per run, catch-up
        // is 12 seconds.
        _lagData._slaveReadSecondsBehindMaster = div(slaveReadLag, slaveReadRateMean);
        _lagData._slaveExecSecondsBehindMaster = div(slaveExecLag, slaveExecRateMean);
        _lagData._slaveReadCatchupSeconds = div(slaveReadLag, slaveReadCatchupRateMean);
        _lagData._slaveExecCatchupSeconds = div(slaveExecLag, slaveExecCatchupRateMean);
        
        // Every listener receives the same SlaveLagData instance, which the next run overwrites in
        // place.
        for(SlaveLagDataListener listener : _listeners)
        {
          listener.handleDataChange(_lagData);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Expects the replica as host:port, builds a two-connection pool for it, and starts the task
   * immediately with a fixed 1000 ms period; a listener then prints a timestamp and the data after
   * each run.
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("USAGE: java MySqlSlaveLagMonitor <slaveHostname:port>");
      System.exit(1);
    }
    String slaveHostnamePort = args[0];
    String tokens[] = slaveHostnamePort.split(":");
    System.out.println("Starting MySqlSlaveLagMonitor with slave \""
        + tokens[0] + ":" + tokens[1] + "\"");

    String slaveHostname = tokens[0];
    int slavePort = Integer.parseInt(tokens[1]);

    MySqlCustomConnectionPool.Config config = new MySqlCustomConnectionPool.Config();
    config.setHostname(slaveHostname);
    config.setPort(slavePort);
    config.setMinConnections(1);
    config.setMaxConnections(2);
    ConnectionPool slaveConnPool = new MySqlCustomConnectionPool(config.build());

    Timer timer = new Timer();
    SlaveLagMonitorTask task = new SlaveLagMonitorTask(slaveHostname,
                                                       slavePort,
                                                       slaveConnPool);
    timer.scheduleAtFixedRate(task, 0, 1000);
    task.subscribeDataChange(new SlaveLagDataListener()
    {
      
      @Override
      public void handleDataChange(SlaveLagData data)
      {
        System.out.println(new Date(System.currentTimeMillis()));
        System.out.println(data);
      }
    });
  }
}
