package com.linkedin.espresso.bulkloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes one manifest file per partition into HDFS from the table and index part files, then posts
 * one BulkLoad message per partition to the cluster manager.
 */
public class GenerateManifests
{
  /**
   * Shared by every static helper and set in main before any of them runs, so helpers must not be
   * called before that.
   */
  static FileSystem fs;
  
  // Constants
  private static final String FS_DEFAULT_NAME = "hdfs://namenode.example:9000";
  private static final String HDFS_BASE_DIR = "";

  final private static String REMOTE_USER = "svcuser@REALM.EXAMPLE";
  final private static String REMOTE_KEYTAB = "/export/content/data/espresso-storage-node/svcuser.headless.keytab";
  // Defaults
  private static final String TABLES_DEFAULT = "Message";
  private static final String TABLE_DIRS_DEFAULT = "messageTable";
  private static final String INDEXES_DEFAULT = "";
  private static final String INDEX_DIRS_DEFAULT = "";
  
  public static void main(String[] args) throws Exception
  {
    
    // Optional arguments are positional, so to give a later one every earlier one must be given
    // too.
    if (args.length < 3)
    {
      System.err.println("Usage: GenerateManifests <clusterManagerUrl> <clusterName> <DBName> [base hdfs dir] [tables] [table dirs] [indexes] [index dirs] [dryRun] [partitionList]");
      System.exit(1);
    }
    
    String clusterManagerUrl = args[0];
    String clusterName = args[1];
    String dbName = args[2];
    
    // Joined to table dirs, index dirs and "manifest" with no separator, so a trailing slash must
    // be part of the argument.
    String hdfsBaseDir = HDFS_BASE_DIR;
    if (args.length >= 4)
      hdfsBaseDir = args[3];
    
    String tablesStr = TABLES_DEFAULT;
    if (args.length >= 5)
      tablesStr = args[4];
    
    String tableDirsStr = TABLE_DIRS_DEFAULT;
    if (args.length >= 6)
      tableDirsStr = args[5];
    
    String indexesStr = INDEXES_DEFAULT;
    if (args.length >= 7)
      indexesStr = args[6];
    
    String indexDirsStr = INDEX_DIRS_DEFAULT;
    if (args.length >= 8)
      indexDirsStr = args[7];
    
    // partitionList can be given as a comma-separated list
    // for example: 0,1,4
    // default: no value entered (e.g. process all partitions)
    boolean isDryRun = false;
    // Any ninth argument other than "dryRun" (case ignored) means messages are really posted.
    if (args.length >= 9)
      isDryRun = args[8].equalsIgnoreCase("dryRun");
    
    String partitionListStr = "";
    // Read only when there are exactly ten arguments; with more, no partition filter applies.
    if (args.length == 10)
      partitionListStr = args[9];    
    // An empty list means no filter. "0,1,4" gives ["0","1","4"]; entries are compared as text
    // with the decimal partition id, so "01" never matches partition 1.
    List<String> partitionList = (partitionListStr.equals("") ? 
        new ArrayList<String>() : Arrays.asList(partitionListStr.split(",")));
    
    // config hdfs
    final Configuration config = new Configuration();
    // A fs.default.name system property overrides the built-in namenode.
    config.set("fs.default.name", System.getProperty("fs.default.name", FS_DEFAULT_NAME));
    fs = FileSystem.get(config);
    
    final String [] tables = tablesStr.split(",");
    final String [] tableDirs = tableDirsStr.split(",");
    
    final Map<String, Map<Integer,String>> hdfsPathsForTable = new HashMap<String, Map<Integer,String>>();
    // Tables and table dirs are paired by position; table dirs needs at least as many entries as
    // tables.
    for (int i = 0; i < tables.length; i++) 
    {
      // get list of partId's and HDFS base path for the table
      hdfsPathsForTable.put(tables[i], getFilepathsByPartition
          (hdfsBaseDir + tableDirs[i], partitionList));
    }
    
    // invert: partitionId to tableNames and HDFS path
    final Map<Integer, Map<String, String>> hdfsPathsForPartition = invertMap(hdfsPathsForTable);
    
    /* Same operations for the index */
    final Map<String, Map<Integer, String>> hdfsPathsForIndex = new HashMap<String, Map<Integer,String>>();
    // Stays empty when no indexes are given, and then no index lines are written to any manifest.
    Map<Integer, Map<String, String>> hdfsPathsForIndexPartition = new HashMap<Integer, Map<String, String>>();
    if (!indexesStr.isEmpty())
    {
      final String [] indexes = indexesStr.split(",");
      final String [] indexDirs = indexDirsStr.split(",");
      
      for (int i = 0; i < indexes.length; i++) 
      {
        // get list of partId's and HDFS base path for the index
        hdfsPathsForIndex.put(indexes[i], getFilepathsByPartition
            (hdfsBaseDir + indexDirs[i], partitionList));
      }
      
      // invert: partitionId to indexNames and HDFS paths
      hdfsPathsForIndexPartition = invertMap(hdfsPathsForIndex);
    }
    
    // create the conf params common to all ingested messages
    Map<String, String> confParams = getConfParams();
    
    // finally, write out a manifest file for each table and partition
    final Map<String, String> manifests = generateManifestFiles(hdfsPathsForPartition, hdfsPathsForIndexPartition,
        hdfsBaseDir + "manifest");

    // deliver the appropriate "BulkLoad" message to each partition. 
    for (String p : manifests.keySet())
    {
      // A new map for each partition, so one partition's filePath never leaks into another's
      // message.
      final Map<String, String> messageParams = new HashMap<String, String>();
      messageParams.put("filePath", manifests.get(p));
      messageParams.putAll(confParams);
      postMessage(messageParams, clusterManagerUrl, clusterName, dbName, p, isDryRun);
    }
  }
  
  /**
   *  Creates a list of all the configuration parameters needed to construct a "BulkLoad"
   *  espresso message 
   */
  private static Map<String, String> getConfParams() throws Exception
  {
    // A TreeMap keeps the keys sorted, so the serialized template has the same key order on every
    // run.
    final Map<String, String> confParams = new TreeMap<String, String>();
    confParams.put("MSG_ID", "Template");
    confParams.put("MSG_STATE", "new");
    confParams.put("MSG_TYPE", "BulkLoad");
    confParams.put("TGT_SESSION_ID", "*");
  
    // Reads back the value main set on fs, so this must run after fs is created.
    confParams.put("fsDefaultName", fs.getConf().get("fs.default.name"));
    confParams.put("stageDirPath", System.getProperty("stageDirPath", "/export/home/app/"));
    confParams.put("proxyUser", REMOTE_USER);
    confParams.put("keyTabLocation", REMOTE_KEYTAB);

    return confParams;
  }

  /**
   *  Inverts the specified map so that the original values are now keys
   *  and vice versa. 
   *  WARNING: This call assumes that the original set of keys is exactly the same 
   *  with EACH value in the original map. 
   */
  private static Map<Integer, Map<String, String>> invertMap(Map<String, Map<Integer, String>> map)
  {
    final Map<Integer, Map<String, String>> inverted = new HashMap<Integer, Map<String, String>>(); 
    // The partition set comes only from the first map; partitions present only in other maps are
    // dropped, and an empty input throws NoSuchElementException.
    final Set<Integer> partitions = map.values().iterator().next().keySet();
    
    for (Integer p : partitions)
    {
      final Map<String, String> files = new HashMap<String, String>();
      for (String table : map.keySet())
        for (Integer i : map.get(table).keySet())
          if (i.equals(p))
            files.put(table, map.get(table).get(i));
      inverted.put(p, files);
    }
    return inverted;
  }

  /**
   * Returns a map of int (partition number) to file path for the table or index at hdfsDir
   * (existing only in HDFS) and filters based on the given partition
   * @param dir
   * @param partitionList
   * @return
   */
  private static Map<Integer, String> getFilepathsByPartition(String dir, List<String> partitionList)
  {
    Map<Integer, String> partitionToPath = new HashMap<Integer, String>();
    try 
    {
      // Listing failures are printed, and whatever was collected so far, possibly nothing, is
      // returned.
      FileStatus[] stati = fs.listStatus(new Path(dir));
      if (stati != null)
      {
        for (int i = 0; i < stati.length; i ++)
        {
          String filePath = stati[i].getPath().toString();
          String leafName = getLeafNameFromPath(filePath);
          if (!stati[i].isDir() && leafName.startsWith("part-"))
          {
            // The third '-'-separated field is the partition number, e.g. "part-m-00004" gives 4.
            // A name with fewer fields or a non-numeric field throws, which ends the whole
            // listing.
            Integer partId = Integer.parseInt(leafName.split("-")[2]);
            
            // insert this pid->path if (1) no partition filter exists, 
            // or (2) the partition list contains this partition
            if (partitionList.isEmpty() || partitionList.contains(""+partId))
              partitionToPath.put(partId, filePath);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return partitionToPath;
  }

  
  /**
   *  Returns the leaf filename for the given absolute or relative filepath
   */
  public static String getLeafNameFromPath(String path) 
  { 
    // "a/b/part-m-00001" gives "part-m-00001". For "/" the split is empty, so the path itself is
    // returned.
    String[] dirs=path.split("/");
    if(dirs.length>0)
      return dirs[dirs.length-1];
    return path;
  }

  /**
   *  Reads the contents of the given hdfs or local file 
   *  and returns a base 64 encoded version of the file contents
   */
  public static String getFileAsBase64String( String file) throws Exception
  {
    return new String (Base64.encodeBase64(getFileAsByteArray(file)), "UTF-8");
  }

  /**
   * reads the contents of the given hdfs or local file and returns the 
   * byte array of the file contents
   * @param file
   * @return
   */
  public static byte[] getFileAsByteArray(String file)
  {
    // Reads through java.io.File, so the path is resolved on the local file system; a failure is
    // printed and null returned.
    try
    {
      return  FileUtils.readFileToByteArray(new File(file));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Generates manifest files from the given table and index paths and writes these to dir
   * @param tables   // a map of partId to table/table-hdfs-path pair; e.g. <0,<mailbox,...> >
   * @param indexes  //  same format as tables; e.g. <0,<mailboxIndex,...> >
   * @param dir  //  the hdfs base path for the manifest files
   * @return
   */
  public static Map<String, String> generateManifestFiles(
                                                         Map<Integer, Map<String,String>> tables,
                                                         Map<Integer, Map<String,String>> indexes, 
                                                         String dir)
  {
    // Keyed by partition id as text. A partition whose write failed is left out.
    Map<String, String> output = new HashMap<String, String>();
    
    // create the output directory
    try
    {
      if (!fs.exists(new Path(dir)))
        fs.mkdirs(new Path(dir));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Null is returned when the manifest directory cannot be checked or created.
      return null;
    }

    // for each partition create a manifest file at the given base path
    for (Integer partId : tables.keySet())
    {
      try
      {
        // create/overwrite the file at the given HDFS location
        Path p = new Path(dir, "" + partId);
        // Overwrites any manifest left at this path by an earlier run.
        FSDataOutputStream os = fs.create(p, true);
        String tablesStr = "";
        for (String table : tables.get(partId).keySet())
          tablesStr += table + ",";
        
        // clip the last comma
        tablesStr= tablesStr.substring(0, tablesStr.length()-1);
  
        // construct and write a table list for this (table, partition)
        os.writeBytes("tables=" + tablesStr);
        os.writeBytes("\n");
  
        // writes table and index paths for this (table, partition)
        for (String table : tables.get(partId).keySet())
        {
          // Each table gives two lines, e.g. "Message.primary.type=mysql" and
          // "Message.primary.mysql=<part file path>".
          os.writeBytes(table + ".primary.type=mysql");
          os.writeBytes("\n");
          os.writeBytes(table + ".primary.mysql=");
          os.writeBytes(tables.get(partId).get(table));
          os.writeBytes("\n");
        }
        // With indexes given, every table partition must also exist in the index map; otherwise
        // the lookup yields null, the exception is caught and this partition gets no output entry.
        if (!indexes.isEmpty())
          for (String index : indexes.get(partId).keySet())
          {
            os.writeBytes(index + ".index.type=lucenemysql");
            os.writeBytes("\n");
            os.writeBytes(index + ".index.lucenemysql=");
            os.writeBytes(indexes.get(partId).get(index));
            os.writeBytes("\n");
          }
  
        // close and add to the output map
        os.close();
        // Recorded only after the stream closed without error.
        output.put(""+partId, p.toString());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return output;
  }

  /**
   * posts a message to the specified resource and partition
   * @param msgTemplateParams  // configuration parameters
   * @param clusterManagerUrl  // cluster manager
   * @param clusterName        // cluster
   * @param dbName           //  resource
   * @param partId             // partition id
   * @param isDryRun           // if true the request is printed but not sent
   * @throws Exception
   */
  public static void postMessage( Map<String, String> msgTemplateParams, 
                                  String clusterManagerUrl, 
                                  String clusterName,
                                  String dbName,
                                  String partId,
                                  boolean isDryRun)  throws Exception
  {
    final HelixWebProxy msgPoster = new HelixWebProxy();
    final Map<String, String> payload = new HashMap<String, String>();  
    
    // %25 is the percent-encoded '%'. The payload is joined without encoding, so a literal percent
    // sign has to be written already encoded.
    String criteria = "{ \"partition\" : \"@@DBNAME@@_@@PARTID@@\", \"resource\" : \"@@DBNAME@@\", "
      + "\"recipientInstanceType\" :\"PARTICIPANT\", "
      + "\"sessionSpecific\" : false, "
      + "\"selfExcluded\" : false, "
      + "\"partitionState\" : \"%25\", \"dataSource\" : \"EXTERNALVIEW\", "
      + "\"instanceName\" : \"%25\" }"; 
    
    // serialize msgTemplateParams to json format
    ObjectMapper mapper = new ObjectMapper();  
    // The JSON is placed in the body as is, with no form encoding.
    payload.put("MessageTemplate", mapper.writeValueAsString(msgTemplateParams));
    // replaceAll treats '$' and '\' in the replacement specially. dbName "MailboxDB" and partId
    // "3" give "MailboxDB_3".
    payload.put("Criteria", criteria.replaceAll("@@DBNAME@@", dbName).replaceAll("@@PARTID@@", partId));
    
    if (isDryRun)
    {
      // Dry run: just print the request
      System.out.println(msgPoster.getPostRequest(clusterManagerUrl, clusterName));
      System.out.println(msgPoster.getPostRequestParams(payload));
    }
    else
    {
      // Default action: carry out the post
      msgPoster.postMessage(clusterManagerUrl, clusterName, payload);
    }

    
  }
  
}
