/*
 * Copies one file from a Hadoop file system to a local path. fetch builds a configuration from the
 * instance's file-system URI, optionally logs in from a keytab as the proxy user, then hands the
 * opened file system to copyFile, which wraps source and destination in channels for channelCopy.
 * The three fields set at construction are the only state, and fetch never changes them.
 */
package com.linkedin.espresso.bulkloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * A simple fetcher that fetches from hdfs
 * 
 */
public class HdfsFetcher implements FileFetcher
{
  private static final Logger logger = Logger.getLogger(HdfsFetcher.class);
  private String fsDefaultName;
  private String keytabLocation;
  private String proxyUser;
  private final int bufferSize = 16 * 1024;
  
  /**
   * With no proxy user, fetch skips the keytab login and opens the file system through
   * FileSystem.get.
   */
  public HdfsFetcher()
  {
    this.fsDefaultName = "hdfs://localhost:9000";
    this.keytabLocation =  null;
    this.proxyUser = null;
  }
   
  public HdfsFetcher (String fsDefaultName,
                      String keyTabLocation,
                      String proxyUser)
  {
    this.fsDefaultName = fsDefaultName;
    this.keytabLocation =  keyTabLocation;
    this.proxyUser = proxyUser;
  }
  
  @Override
  public void fetch(String sourceFileUrl, String destinationFile) throws Exception
  {
    try
    {  
      Path path = new Path(sourceFileUrl);
      
      Configuration config = new Configuration();
      config.setInt("io.socket.receive.buffer", bufferSize);
      config.set("fs.default.name", this.fsDefaultName);  
      
      UserGroupInformation.setConfiguration(config);
      
      FileSystem fs = null;

      // A non-null proxyUser needs a non-null keytabLocation; an empty keytab path skips the login
      // and only opens the file system.
      if (this.proxyUser != null)
        synchronized (this)
        {// critical section: UGI keeps its login in static state shared with other threads
          if (this.keytabLocation.length() > 0)
          {
            UserGroupInformation.loginUserFromKeytab(proxyUser, keytabLocation);
            
            logger.info("I've logged in and am now Doasing as " + UserGroupInformation.getCurrentUser().getUserName());
          }
          // now that you are in the proper security context, get the file system, then get the file
          fs = path.getFileSystem(config);
        }
      else
        fs = FileSystem.get(config);
           
      File destination = new File(destinationFile);
      if(destination.exists())
        logger.info("Overwriting existing file " + destinationFile);
      logger.info("Starting fetch for : " + sourceFileUrl);
      // FileOutputStream in copyFile truncates an existing destination, so a rerun replaces the
      // file rather than appending to it.
      copyFile(fs, path, destination);
      logger.info("Completed fetch : " + sourceFileUrl);
      fs.close();
    }
    catch(Throwable e)
    {
      throw e;
    }
  }
  
  private void copyFile(FileSystem fs, Path source, File dest) throws IOException
  {
    logger.debug("Starting copy of " + source + " to " + dest);
    ReadableByteChannel srcChannel = null;
    FileChannel dstChannel = null;
    try
    {
      FSDataInputStream input = fs.open(source);
      srcChannel = Channels.newChannel(input);
      dstChannel = new FileOutputStream(dest).getChannel();
      channelCopy(srcChannel, dstChannel);
    }
    finally
    {
      // Closing the wrapping channel also closes the HDFS input stream; each channel is closed
      // only if it was opened before a failure.
      if(srcChannel != null)
        srcChannel.close();
      if(dstChannel != null)
        dstChannel.close();
    }
  }

  /**
   * A read may fill the buffer only partly and a write may drain it only partly, so compact moves
   * unwritten bytes to the front. E.g. read 16384 bytes and write 10000: 6384 bytes stay at the
   * start and the next read fills from position 6384.
   */
  private void channelCopy(ReadableByteChannel src, WritableByteChannel dst) throws IOException
  {
    ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
    while(src.read(buffer) != -1)
    {
      buffer.flip();
      dst.write(buffer);
      buffer.compact();
    }
    // At end of stream leftover bytes remain, so flip and write until none are left.
    buffer.flip();
    while(buffer.hasRemaining())
      dst.write(buffer);
  }
  
  /**
   * Manual check that fetches one fixed file and prints any failure instead of exiting with an
   * error.
   */
  public static void main(String [] args)  // testing the Fetcher
  {
    try
    {
       HdfsFetcher f = new HdfsFetcher("hdfs://namenode.example:9000",
                                       "/export/content/data/espresso-storage-node/svcuser.headless.keytab",
                                       "svcuser@REALM.EXAMPLE");
       f.fetch("/user/svcuser/test.txt","/tmp/testout.txt");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
