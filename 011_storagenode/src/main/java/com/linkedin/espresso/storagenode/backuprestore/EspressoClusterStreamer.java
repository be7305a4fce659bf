/*
 * Ships a partition backup to another storage node over HTTP and fetches it back. streamData picks
 * the first node of the partition's streaming preference list and derives its host from the
 * instance name and its admin port from that instance's ZooKeeper config. It then compresses the
 * source named pipe into a second pipe and copies the compressed bytes into a chunked PUT. On a
 * 200 reply the Content-Location header becomes the returned BackupFileURI, tagged with the host
 * and SCN. fetchStreamedData downloads a backup over HTTP from the host recorded in its URI.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.container.impl.StreamConsumer;
import com.linkedin.espresso.storagenode.cluster.NodeSelector;
import com.linkedin.espresso.storagenode.cluster.ZKConfigAccessor;
import com.linkedin.helix.HelixManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EspressoClusterStreamer implements StreamingHelper
{
  private final int _numThreads;
  private final NodeSelector _nodeSelector;
  private final HelixManager _manager;

  public static final Logger LOG = Logger.getLogger(EspressoClusterStreamer.class);

  private static final int PAGE_SIZE = 16384;
  private final String _zkAddr;

  public EspressoClusterStreamer(BackupPathResolver resolver,
                                 HelixManager manager,
                                 int numThreads,
                                 String zkAddr) throws StreamingException
  {
    this._numThreads = numThreads;
    this._nodeSelector = new NodeSelector(manager);
    this._manager = manager;
    this._zkAddr = zkAddr;
  }

  @Override
  public BackupFileURI streamData(Partition p,
                                  NamedPipe pipe,
                                  EspressoSCN scn,
                                  long blockingTimeOnPipe,
                                  long startedUtcTimeMillis) throws StreamingException
  {
    List<String> preferenceList = _nodeSelector.generateStreamingPreferenceList(p);

    // An empty list fails fast, before any pipe or connection is opened.
    if (preferenceList.size() == 0)
    {
      throw new StreamingException("Preference list to stream partition " + p.toString()
          + " from pipe " + pipe.getFullPath() + " is empty");
    }

    InputStream is = null;
    OutputStream os = null;
    BackupFileURI backupUri = null;
    NamedPipe compressedPipe = null;
    // Just selecting the most preferred node
    String node = preferenceList.get(0);

    // Every exception in this block, including the StreamingExceptions thrown here, is logged and
    // rewrapped with the node name by the catch below.
    try
    {
      LOG.info("Trying to stream backup for partition " + p.toString() + " from named pipe " + pipe.getFullPath() + "  to node " + node);

      String hostname = findHostNamefromInstanceName(node);
      String port = findPortfromInstanceName(node);

      // The request path is built by StreamConsumer.getPath from the pipe type, partition, SCN and
      // start time.
      String uri = "http://" + hostname + ":" + port
          + StreamConsumer.getPath(pipe.getType(), p, scn, startedUtcTimeMillis);
      LOG.info("Streaming URI is " + uri);
      URL url = new URL(uri);
      HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
      httpCon.setDoOutput(true);
      httpCon.setRequestMethod("PUT");
      // Chunked mode sends the body without a known length instead of buffering it all in memory.
      httpCon.setChunkedStreamingMode(16384);

      // compress is handed both pipes and the thread count; the wait below then checks that a
      // producer has attached to the compressed pipe.
      compressedPipe = new NamedPipe(pipe.getDirectory(), "Compressed_" + pipe.getType());

      PackageManagerViaBash.compress(compressedPipe, pipe, _numThreads);
      // If no writer opens the compressed pipe within blockingTimeOnPipe, the attempt fails before
      // the HTTP output stream is opened.
      if (!compressedPipe.blockUntilProducerReady(blockingTimeOnPipe))
      {
        LOG.error("No producer attached to pipe " + pipe.getFullPath());
        throw new StreamingException("Timed out waiting for producer to attach");
      }

      // Opening pipe for reading - Will block if no writing descriptor is opened.
      is = compressedPipe.getInputStream();

      long totalBytesRead = 0;
      byte[] buf = new byte[PAGE_SIZE];
      // Note: Do this after open input stream from file.. as otherwise, it could block the node acquiring
      // the connection for a long time, leading to an exception
      os = httpCon.getOutputStream();



      int bytesRead = 0;

      // read returns -1 only at end of stream, so the loop ends once the producer closes the pipe;
      // each chunk is written as soon as it is read.
      while ((bytesRead = is.read(buf)) >= 0)
      {
        totalBytesRead += bytesRead;
        os.write(buf, 0, bytesRead);
      }
      os.flush();

      LOG.info("Total bytes sent : " + totalBytesRead);
      // getResponseCode completes the request and reads the reply; any status other than 200
      // fails, with the X-ESPRESSO-Error-Message header appended when present.
      if (httpCon.getResponseCode() != 200)
      {
        String msg = "Incorrect Response code received " + httpCon.getResponseCode() + " . Message "
            + httpCon.getResponseMessage();
        String errorMsg = httpCon.getHeaderField("X-ESPRESSO-Error-Message");
        if (errorMsg != null)
        {
          msg += " . Error Header X-ESPRESSO-Error-Message " + errorMsg;
        }
        LOG.error(msg);
        throw new StreamingException("Could not stream the backup to URI " + uri
            + ". Preference list is " + StringUtils.join(preferenceList.toArray()) + " . Error msg : " + msg);
      }

      // The receiver's Content-Location header is taken as the backup path.
      backupUri = new BackupFileURI(httpCon.getHeaderField("Content-Location"));
      backupUri.setBackupHostName(hostname);
      backupUri.setBackupSCN(scn);

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Streamed backup to node " + node + " . Backup URI is " + backupUri.toString());
      }

      return backupUri;
    }
    catch (Exception e)
    {
      String msg = "Error while Streaming the backup to remote node " + node;
      LOG.error(msg, e);
      throw new StreamingException(msg, e);
    }
    finally
    {
      // These closes run whether streaming succeeded or not; close errors are ignored so they
      // cannot replace the result or the original exception.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
      if (compressedPipe != null)
      {
        try
        {
          compressedPipe.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  }

  /**
   * Opens a new ZooKeeper config accessor for this instance on every call, reads its admin_port
   * setting and shuts the accessor down.
   */
  private String findPortfromInstanceName(String instanceName) throws Exception
  {
    ZKConfigAccessor cfgAcc = new ZKConfigAccessor(_manager.getClusterName(), instanceName, _zkAddr);
    cfgAcc.start();
    String port  =  cfgAcc.readConfig("admin_port");
    cfgAcc.shutdown();
    return port;
  }

  private String findHostNamefromInstanceName(String node)
  {
    // E.g. "host1_12918" gives "host1"; a name without "_" is returned whole.
    return node.split("_")[0];
  }

  @Override
  public BackupResponse fetchStreamedData(BackupFileURI uri,
                                          int port,
                                          String path,
                                          File outputDir) throws StreamingException
  {
    try
    {
      // The host comes from the URI while port and path are passed through; any failure is wrapped
      // in StreamingException.
      return BackupFetcher.fetchBackupHttp(uri.getBackupHostName(),
                                           port,
                                           path,
                                           outputDir);
    }
    catch (Exception e)
    {
      String msg = "Caught an Exception while fetching backup from path " + path;
      LOG.error(msg, e);
      throw new StreamingException(msg, e);
    }
  }
}
