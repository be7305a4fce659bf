/*
 * Serves one existing, non-hidden .tgz file from under the configured backup roots. process checks
 * the GET method and the filePath query value and reuses HttpFileServerHandler.isInBackupArea for
 * the root check. It then opens the file read-only and writes a 200 head carrying its length,
 * followed by the body. Over SSL the body goes as a ChunkedFile, otherwise as a DefaultFileRegion
 * released when the write completes; the channel closes afterwards only for requests that are not
 * keep-alive.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.FileRegion;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.stream.ChunkedFile;

public class HttpFileServerHandler2 extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  private static final String BACKUP_FILE_NOT_FOUND = "Backup file Not found";

  public static final String COMMAND_NAME = "sendFile";

  private static Logger _log = Logger.getLogger(HttpFileServerHandler.class);

  private static final String READ_MODE = "r";

  private static final String FILE_PATH = "filePath";

  /**
   * Roots passed to isInBackupArea; an empty array rejects every file.
   */
  private final String[] _backupRoots;

  /**
   * @param backupRoots the folders whose backup files may be served; a null one is skipped
   */
  public HttpFileServerHandler2(String... backupRoots)
  {
    super(null);
    _backupRoots = backupRoots;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException,
      IOException
  {
    HttpRequest request = task.getRequest();
    if (request.getMethod() != HttpMethod.GET)
    {
      return sendError(HttpResponseStatus.METHOD_NOT_ALLOWED, "Can only process GET's", task);
    }
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
                                                                   request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();
    String filePath = null;

    if (params.containsKey(FILE_PATH))
    {
      // Only the first filePath value is used when the parameter repeats.
      filePath = params.get(FILE_PATH).get(0);
    }
    // Check for parameters
    if (filePath == null)
    {
      return sendError(HttpResponseStatus.BAD_REQUEST, "filePath parameter is not provided", task);
    }
    File backupFile = new File(filePath);
    // The root check runs before the existence check, so a path outside the roots answers 403 even
    // when no such file exists.
    if (!HttpFileServerHandler.isInBackupArea(backupFile, _backupRoots))
    {
      return sendError(HttpResponseStatus.FORBIDDEN, "Only backup files are served", task);
    }
    // Hidden files answer 404, the same as missing ones.
    if (backupFile.isHidden() || !backupFile.exists())
    {
      return sendError(HttpResponseStatus.NOT_FOUND, BACKUP_FILE_NOT_FOUND, task);
    }

    // The test is on the suffix of the absolute path, so /backups/a.tgz passes while
    // /backups/a.tar answers 400.
    if (!backupFile.getAbsolutePath().endsWith(".tgz"))
    {
      return sendError(HttpResponseStatus.BAD_REQUEST, "Only .tar files accepted", task);
    }

    RandomAccessFile raf = null;
    try
    {
      raf = new RandomAccessFile(backupFile, READ_MODE);
    }
    catch (FileNotFoundException e)
    {
      // The file can still vanish or become unreadable after exists(); that case maps to 404 as
      // well.
      return sendError(HttpResponseStatus.NOT_FOUND, BACKUP_FILE_NOT_FOUND, task);
    }
    long fileLength = raf.length();

    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    // Content-Length tells the client where the body ends, which lets the connection stay open for
    // keep-alive requests.
    HttpHeaders.setContentLength(response, fileLength);

    Channel ch = task.getChannel();

    ch.write(response);
    ChannelFuture writeFuture;
    // A FileRegion is sent straight from the file channel and would bypass the SSL handler's
    // encryption, so with SSL present the file is read in chunks through the pipeline instead.
    if (ch.getPipeline().get(SslHandler.class) != null)
    {
      writeFuture = ch.write(new ChunkedFile(raf));
    }
    else
    {
      final FileRegion region = new DefaultFileRegion(raf.getChannel(), 0,
                                                      fileLength);
      writeFuture = ch.write(region);
      writeFuture.addListener(new ChannelFutureProgressListener()
      {

        @Override
        public void operationComplete(ChannelFuture future)
        {
          // Frees the file region once the transfer ends, whether it succeeded or failed.
          region.releaseExternalResources();

        }

        @Override
        public void operationProgressed(ChannelFuture future, long amount,
                                        long current, long total)
        {
          _log.info("Current : " + current + "; Total : " + total + "; Amount : "
              + amount);

        }
      });

    }

    // Keep-alive requests leave the channel open for the next request; any other request's channel
    // is closed after the body is written.
    if (!HttpHeaders.isKeepAlive(request))
    {
      writeFuture.addListener(ChannelFutureListener.CLOSE);
    }

    return task;
  }

  private HttpTask sendError(HttpResponseStatus status, String message,
                             HttpTask task)
  {
    // The error response is stored on the task with the given status, not written to the channel
    // here.
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(
 message));
    response.setStatus(status);
    task.setResponse(response);
    return task;
  }

}
