/*
 * Handles a bulk-load message by fetching a manifest file from HDFS into a local staging
 * directory, loading it as properties and handing it to the storage node's bulk import for the
 * message's partition. The constructor reads the staging directory and the HDFS connection
 * settings from the message's simple fields and builds a single fetcher. handleMessage uses that
 * fetcher for the manifest and also passes it to bulkImport along with the staging directory.
 * Failures during fetch, load or import are reported in the task result rather than thrown.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.bulkloader.FileFetcher;
import com.linkedin.espresso.bulkloader.HdfsFetcher;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BulkLoadMessageHandler extends MessageHandler {
  private static final Logger LOG = Logger.getLogger(BulkLoadMessageHandler.class);
  private final StorageNode _storageNode;
  private final FileFetcher _fileFetcher;

  private final String _stageDirPath;

  public BulkLoadMessageHandler(StorageNode storageNode, Message message, NotificationContext context) {
    super(message, context);
    _storageNode = storageNode;
    _stageDirPath = message.getRecord().getSimpleField("stageDirPath");
    String fsDefaultName = _message.getRecord().getSimpleField("fsDefaultName");
    String keyTabLocation = _message.getRecord().getSimpleField("keyTabLocation");
    String proxyUser = _message.getRecord().getSimpleField("proxyUser");
    // All four settings are required, and a missing one fails construction with
    // IllegalArgumentException, so a handler never exists without a fetcher and a staging
    // directory.
    if (_stageDirPath == null || fsDefaultName == null || keyTabLocation == null || proxyUser == null) {
      throw new IllegalArgumentException("stageDirPath: " + _stageDirPath + " and fsDefaultName: " + fsDefaultName
          + " and keyTabLocation: " + keyTabLocation + " and proxyUser: " + proxyUser + " should all be non-null");
    }

    _fileFetcher = new HdfsFetcher(fsDefaultName, keyTabLocation, proxyUser);
  }

  @Override
  public HelixTaskResult handleMessage()
      throws InterruptedException {
    LOG.info("Received the message " + _message.getMsgId());
    HelixTaskResult result = new HelixTaskResult();
    String partitionName = _message.getPartitionName();
    String filePath = _message.getRecord().getSimpleField("filePath");
    // This check sits outside the try block, so a missing filePath or partition name is thrown to
    // the caller instead of being recorded in the result.
    if (filePath == null || partitionName == null) {
      throw new IllegalArgumentException("filePath:" + filePath + " and partitionName:" + partitionName + " should both be non-null") ;
    }

    File dstFile = null;

    try {
      // createTempFile gives each manifest a unique name inside the staging directory, so two
      // loads do not write to the same local file.
      dstFile  = File.createTempFile("manifest", null, new File(_stageDirPath));
      _fileFetcher.fetch(filePath, dstFile.getAbsolutePath());
      Properties manifest = new Properties();
      manifest.load(new FileInputStream(dstFile.getAbsolutePath()));
      Partition p = Partition.parsePartition(partitionName);
      _storageNode.bulkImport(p, manifest, _fileFetcher, _stageDirPath);
      result.setSuccess(true);
    } catch (Exception e) {
      LOG.error("Unable to copy manifest file from " + filePath, e);
      result.setException(e);
      result.setSuccess(false);
    } finally {
      // The temporary manifest is removed whether or not the import succeeded, and deletion errors
      // are swallowed so they cannot replace the result set above.
      if (dstFile != null) {
        try {
          dstFile.delete();
        } catch (Exception e)
        { // ignore it
        }
      }
    }

    return result;
  }

  @Override
  public void onError(Exception exception, ErrorCode errorCode, ErrorType errorType) {
    LOG.info("Received the message " + _message.getMsgId());

  }
}
