/*
 * Downloads a backup over HTTP and unpacks it into a local directory, reporting the outcome in a
 * BackupResponse. The caller checks responseCode, because bytesRead and fileName are filled only
 * when the server answers 200.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.util.ArchiveUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class BackupFetcher {

  private static Logger LOG = Logger.getLogger(BackupFetcher.class);

  public static BackupResponse fetchBackupHttp(String hostname, int port,
      String path, File outputDir) throws Exception {
    URL url = null;
    InputStream is = null;
    try {
      // A false result, as when the directory already exists, is only logged and never checked.
      boolean mkdirsResult = outputDir.mkdirs();
      LOG.debug("mkdirs for " + outputDir.getCanonicalPath() + " returned " +
          mkdirsResult);
      url = new URL(BackupUtils.getURL(hostname, port, path));
      HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
      urlConn.setDoInput(true);
      urlConn.setUseCaches(false);
      BackupResponse resp = new BackupResponse();
      resp.responseCode = urlConn.getResponseCode();
      LOG.info("Response code : " + resp.responseCode);
      // Any other status returns the response with the field defaults, bytesRead 0 and fileName
      // null.
      if (resp.responseCode == 200) {
        is = urlConn.getInputStream();
        resp.bytesRead = ArchiveUtil.extractArchive(is, outputDir);
        resp.fileName = outputDir.getAbsolutePath();
      }
      return resp;
    } finally {
      // Only the stream opened for a 200 response needs closing. A close failure is logged rather
      // than thrown, so it cannot replace the returned response or an earlier exception.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          LOG.error("Failed to close input stream that was created from " + url);
        }
      }
    }
  }
}
