/*
 * Measures how the number of MASTER states in a cluster's external view changes over time, using
 * ZooKeeper transaction logs. ParseLog turns each log in a directory into text with ZKLogFormatter
 * and reads the lines whose time falls in the window. It passes the data of create or setData
 * writes to matching EXTERNALVIEW paths to ParseMasters, which stores a MASTER count per timestamp
 * in a shared static map. writeData finally saves that map as "timestamp,count" lines.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.tools.ZKLogFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

public class ZKTransitionTimeMaps
{
  /**
   * Static and shared by every call; keys are timestamp strings in string order, which matches
   * numeric order for values of equal length, and a later record with the same timestamp replaces
   * the earlier count.
   */
  private static TreeMap<String, Integer> _numMasters = new TreeMap<String, Integer>();

  public static void main(String[] args) throws Exception
  {
    // Arguments are the log directory, the output file, the cluster name, and the start and end of
    // the window in milliseconds.
    ParseLog(args[0], args[1], args[2], Long.valueOf(args[3]), Long.valueOf(args[4]));
  }

  /**
   * Splits the line on single whitespace characters and returns the rest of the first token that
   * starts with the prefix; for example, "time:1339895169606" with "time:" gives "1339895169606".
   * Returns null for a null line or when no token matches.
   */
  static String getAttributeValue(String line, String attribute)
  {
    String val;

    if (line == null)
      return null;

    String parts[] = line.split("\\s");

    if (parts != null && parts.length > 0)
    {
      for (int i = 0; i < parts.length; i++)
      {
        if (parts[i].startsWith(attribute))
        {
          val = parts[i].substring(attribute.length());
          return val;
        }

      }
    }
    return null;

  }

  // counts the MASTER states in a serialized external view and records them by timestamp

  public static void ParseMasters(String timestamp, String data)
  {
    int numMasters = 0;
    ZNRecordSerializer zs = new ZNRecordSerializer();

    ZNRecord record = null;
    try
    {
      // Deserialization failures are printed, and the record is skipped without a count being
      // stored.
      record = (ZNRecord) zs.deserialize(data.getBytes());
    }
    catch (Exception e)
    {
      System.out.println(" test" + e);
    }
    if (record == null)
      return;
    String id = record.getId();
    // Only records whose id contains the fixed marker tested here are counted; all others leave
    // the map unchanged.
    if (id.indexOf("ucpx") != -1)
    {
      Map<String, Map<String, String>> partitionInfo = record.getMapFields();
      for (String partition : partitionInfo.keySet())
      {
        Map<String, String> partitionRoles = partitionInfo.get(partition);
        for (String key : partitionRoles.keySet())
        {
          // Any state containing MASTER adds one; for example, a partition with MASTER, SLAVE,
          // SLAVE adds 1.
          if (partitionRoles.get(key).indexOf("MASTER") != -1)
          {
            numMasters++;
          }
        }

      }

      // A count of zero is stored too, so snapshots with no masters still appear in the output.
      _numMasters.put(timestamp, numMasters);
    }

  }

  public static void ParseLog(String fDir, String outFile, String clusterName, long timeStart, long timeEnd)
  {
    try
    {
      File dir = new File(fDir);
      // Skips names containing gz or parsed, so compressed logs and earlier .parsed outputs are
      // not read as input.
      File[] zkLogs = dir.listFiles(new FileFilter()
        {
          @Override
          public boolean accept(File file)
          {
            return file.isFile() && file.getName().indexOf("log") != -1 && file.getName().indexOf("gz") == -1
                && file.getName().indexOf("parsed") == -1;
          }
        });

      // Keyed by modification time, so files are processed oldest first; two files with the same
      // time keep only the later one seen.
      TreeMap<Long, String> lastZkLogs = new TreeMap<Long, String>();

      for (File file : zkLogs)
      {
        // Files last modified at or before the window start cannot hold in-window entries and are
        // skipped.
        if (file.lastModified() > timeStart)
        {
          lastZkLogs.put(file.lastModified(), file.getAbsolutePath());
        }

      }
      String fileName;
      String parsedFileName;
      long lastModified;
      int i = 0;

      for (Long modifiedTime : lastZkLogs.keySet())
      {
        lastModified = modifiedTime;
        fileName = lastZkLogs.get(modifiedTime);
        System.out.println(lastModified + ": " + fileName.substring(fileName.lastIndexOf('/') + 1));
        parsedFileName = fileName + ".parsed";
        i++;
        // The formatter writes the text form to the .parsed file, which is then read back line by
        // line.
        ZKLogFormatter.main(new String[] { "log", fileName, parsedFileName });
        FileInputStream fis = new FileInputStream(parsedFileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String inputLine;

        int count = 0;
        while ((inputLine = br.readLine()) != null)
        {
          count++;

          // time:1339895169606 session:0x137a393d3f0004c cxid:0x93 zxid:0x7a010be1f txntype:-1 reqpath:n/a
          // Error Path:/es1/EXTERNALVIEW Error:KeeperErrorCode = NoNode for /es1/EXTERNALVIEW
          String timestamp = getAttributeValue(inputLine, "time:");
          // Lines without a time token, such as the Error Path continuation shown above, are
          // skipped.
          if (timestamp == null)
            continue;

          long timestampVal = Long.parseLong(timestamp);
          if (timestampVal < timeStart)
          {
            continue;

          }

          // The first line past the window end stops reading this file only; later files are still
          // opened.
          if (Long.valueOf(timestamp) > timeEnd)
          {
            break;
          }

          String session = getAttributeValue(inputLine, "session:");

          String cxId = getAttributeValue(inputLine, "cxid:");
          String type = getAttributeValue(inputLine, "type:");

          if (type != null && (type.indexOf("create") != -1 || type.indexOf("setData") != -1))
          {
            String data = getAttributeValue(inputLine, "data:");
            String path = getAttributeValue(inputLine, "path:");
            if (path != null)
            {
              // The path must contain both EXTERNALVIEW and the cluster name, and the write must
              // carry data.
              if (path.indexOf("EXTERNALVIEW") != -1 && path.indexOf(clusterName) != -1 && data != null)
              {
                ParseMasters(timestamp, data);
              }
            }

          }

        }
        fis.close();

      }

      // Output is written once after all files, so any exception above skips writing and is only
      // printed.
      writeData(outFile);
      System.out.println("Done!");
    }

    catch (Exception e)
    {
      System.out.print(e);
    }

  }

  /**
   * Writes one "timestamp,count" line per map entry in key order; errors go to standard error and
   * leave a partial or empty file.
   */
  public static void writeData(String fileName)
  {
    {
      try
      {
        FileWriter fis = new FileWriter(fileName);
        BufferedWriter out = new BufferedWriter(fis);
        for (String ts : _numMasters.keySet())
        {
          out.write(ts + "," + _numMasters.get(ts) + "\n");
        }
        out.close();
        fis.close();
      }
      catch (Exception e)
      {
        System.err.println("Error: " + e.getMessage());
      }

    }
  }

}
