/*
 * Holds a MySQL binary log position as a file name and a byte position within it, plus the number
 * after the name's last dot, so positions in different files can be ordered. compareTo orders by
 * that number and then by position. equals compares the "name:pos" text instead. subtract counts
 * the bytes between two positions by adding the sizes of the whole files that lie between them.
 */
package com.linkedin.espresso.tools.cluster;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class BinLogOffset
{
  public String _logName;
  public int _logPos;

  public final int _logNum;

  /**
   * The name is built from the index padded to six digits, so 7 becomes "mysql-bin.000007".
   */
  public BinLogOffset(int logIndex, int pos)
  {
    _logNum = logIndex;
    _logName = String.format("mysql-bin.%06d", logIndex);
    _logPos = pos;
  }

  public BinLogOffset(String logname, int logPos) throws Exception
  {
    _logName = logname;
    // A name with no dot, or one ending in a dot, is rejected here. A suffix that is not a number
    // makes parseInt throw NumberFormatException instead.
    int lastIndexOfDot = _logName.lastIndexOf('.');
    if (lastIndexOfDot < 0 || lastIndexOfDot == _logName.length() - 1)
    {
      throw new Exception("Invalid index of . in " + logname);
    }
    _logNum = Integer.parseInt(_logName.substring(lastIndexOfDot + 1));
    _logPos = logPos;
  }

  @Override
  public String toString()
  {
    return _logName + ":" + _logPos;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof BinLogOffset)
    {
      BinLogOffset that = (BinLogOffset)o;
      // This compares the exact name text, while compareTo uses _logNum, so the two can disagree
      // on names that are padded differently.
      if (this.toString().equals(that.toString()))
      {
        return true;
      }
    }
    return false;
  }

  public int compareTo(BinLogOffset that)
  {
    // Any offset sorts after null.
    if (that == null)
    {
      return 1;
    }
    if (_logNum != that._logNum)
    {
      return Integer.valueOf(_logNum).compareTo(that._logNum);
    }
    else
    {
      return Integer.valueOf(_logPos).compareTo(that._logPos);
    }
  }

  /**
   * Returns this minus that, in bytes. Each entry of binLogSizes is a row with "Log_name" and
   * "File_size" keys, and "File_size" must hold a BigInteger.
   */
  public int subtract(BinLogOffset that, List<Map<String, Object>> binLogSizes)
  {
    if (that == null)
    {
      return 0;
    }
    /*
     * If both binlogs are same then we just compare the position within each item
     */
    long totalFileSize = 0;
    if (!this._logName.equals(that._logName))
    {
      // first find the starting point in binLogSizes
      int i;
      // The walk only moves forward, so this offset's file must appear after that offset's file in
      // binLogSizes.
      for (i = 0; i < binLogSizes.size(); i++)
      {
        String binlogFilename = (String) binLogSizes.get(i).get("Log_name");
        if (binlogFilename.equals(that._logName))
        {
          break;
        }
      }
      if (i == binLogSizes.size())
      {
        throw new IllegalArgumentException("Could not find start binlog: \""
            + that._logName + "\" in " + binLogSizes);
      }

      // Adds the sizes of files from that offset's file up to, but not including, this offset's
      // file. For example, take that = 000001:100 and this = 000003:50, where file 1 is 1000 bytes
      // and file 2 is 2000 bytes: 3000 + 50 - 100 = 2950.
      for (; i < binLogSizes.size(); i++)
      {
        String binlogFilename = (String) binLogSizes.get(i).get("Log_name");
        if (binlogFilename.equals(this._logName))
        {
          break;
        }
        long fileSize = ((BigInteger) binLogSizes.get(i).get("File_size")).longValue();
        totalFileSize += fileSize;
      }

      if (i == binLogSizes.size())
      {
        throw new IllegalArgumentException("Could not find end binlog: \""
            + this._logName + "\" in " + binLogSizes);
      }
    }
    long distance = totalFileSize + ((long) this._logPos - that._logPos);
    // The long result is clamped to the int range rather than allowed to overflow.
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, distance));
  }
}
