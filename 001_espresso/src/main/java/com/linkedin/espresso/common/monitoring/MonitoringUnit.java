/*
 * Builds the tag map that describes where a monitored sample belongs (database, partition, table
 * and request type) and hands it to the parent tag class. The getters read those tags back. A tag
 * is stored only for arguments that are present, so the getters return null or -1 when a tag is
 * absent. The partition tag holds the database name and partition number joined by an underscore,
 * and getPartitionId parses the number back from that text.
 */
package com.linkedin.espresso.common.monitoring;

import com.linkedin.espresso.common.api.EspressoRequest;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MonitoringUnit extends CollectorContextTags
{
 public final static String _dB   = "DBName";
 public final static String _partitionName = "PartitionName";
  public final static String _tableName = "TableName";
  public final static String _requestType = "RequestType";

  static Logger _logger = Logger.getLogger(MonitoringUnit.class);
  private static final String DELIMITER = ",";

  public MonitoringUnit(String dB, int partition)
  {
    this(dB, partition, null, null);
  }

  public MonitoringUnit(String dB, int partition, String tableName, EspressoRequest.Type type)
  {
    super(createTags(dB, partition, tableName, type));
  }

  /**
   * A null string or type and a negative partition each leave their tag out. Example: ("db1", 3,
   * null, null) gives {DBName=db1, PartitionName=db1_3}, and ("db1", -1, "t", null) gives
   * {DBName=db1, TableName=t}.
   */
  static HashMap<String, String> createTags(String dB, int partition, String tableName, EspressoRequest.Type type)
  {
    HashMap<String, String> result = new HashMap<String, String>();
    if (dB != null)
    {
      result.put(_dB, dB);
    }
    if (partition >= 0)
    {
      result.put(_partitionName, dB+"_"+partition);
    }
    if (tableName != null)
    {
      result.put(_tableName, tableName);
    }
    if (type != null)
    {
      result.put(_requestType, type.toString());
    }
    return result;
  }

  public MonitoringUnit(String dB, int partition, EspressoRequest.Type type)
  {
    this(dB, partition, null, type);
  }

  public MonitoringUnit(String dB, String tableName, EspressoRequest.Type type) {
    // Passing -1 means no PartitionName tag is created, so getPartitionId later returns -1.
    this(dB, -1, tableName, type);
  }

  public MonitoringUnit(EspressoRequest.Type type)
  {
    // With only a type given, the map holds just RequestType.
    this(null, -1, null, type);
  }

  public String getDbName()
  {
    return getTags().get(_dB);
  }

  public String getTableName()
  {
    return getTags().get(_tableName);
  }

  public int getPartitionId()
  {
    if (getTags().containsKey(_partitionName))
    {
      String partitionName = "";
      try
      {
        partitionName = getTags().get(_partitionName);
        // Only the text after the last underscore is parsed, so database names that contain
        // underscores still work: "my_db_12" yields 12. A non-numeric suffix throws, is logged,
        // and falls through to -1.
        return Integer.parseInt(partitionName.substring(partitionName.lastIndexOf('_') + 1));
      }
      catch (Exception ex)
      {
        _logger.error("invalid partitionName " + partitionName, ex);
      }

    }

    return -1;
  }

  public EspressoRequest.Type getType()
  {
    if (getTags().containsKey(_requestType))
    {
      try
      {
        // The stored text must match an enum constant name exactly. Otherwise valueOf throws, the
        // error is logged, and null is returned.
        return EspressoRequest.Type.valueOf(getTags().get(_requestType));
      }
      catch (Exception ex)
      {
        _logger.error("", ex);
      }
    }

    return null;
  }
}
