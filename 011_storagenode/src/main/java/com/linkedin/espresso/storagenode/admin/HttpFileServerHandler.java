/*
 * Serves a whole directory as a tar stream over HTTP. process takes a GET with a dirPath query
 * value and splits it at the last '/' into a directory and a name prefix. It rejects the directory
 * unless isInBackupArea places it under a configured root, and requires some entry in it to start
 * with the prefix. It then runs tar through /bin/sh, writes a 200 head, streams the process
 * output, and closes the channel once that write ends.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.stream.ChunkedStream;

public class HttpFileServerHandler extends ExecutorServiceHolder implements RequestProcessor<HttpTask>
{
  private static final String TAR_CF = "tar cf - ";

  private static final String BIN_SH = "/bin/sh";

  private static final String BACKUP_DIR_NOT_FOUND = "Backup directory Not found";

  public static final String COMMAND_NAME = "sendFile2";

  private static Logger _log = Logger.getLogger(HttpFileServerHandler.class);

  public static final String PARAM_NAME = "dirPath";

  /**
   * Roots given to the constructor; an empty array, as from a no-argument call, makes
   * isInBackupArea reject every path.
   */
  private final String[] _backupRoots;

  /**
   * @param backupRoots the folders whose backups may be served; a null one is skipped
   */
  public HttpFileServerHandler(String... backupRoots)
  {
    super(null);
    _backupRoots = backupRoots;
  }

  /**
   * @return whether the file is one of the roots or lies under one of them, once links and ".." are resolved
   */
  static boolean isInBackupArea(File file, String[] backupRoots) throws IOException
  {
    String path = file.getCanonicalPath();
    for (String root : backupRoots)
    {
      if (root != null)
      {
        String rootPath = new File(root).getCanonicalPath();
        // Appending the separator keeps a sibling from matching: with root /data/backup,
        // /data/backup/x is accepted but /data/backup2/x is not.
        if (path.equals(rootPath) || path.startsWith(rootPath + File.separator))
        {
          return true;
        }
      }
    }
    return false;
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
    String fileDir = null;

    if (params.containsKey(PARAM_NAME))
    {
      fileDir = params.get(PARAM_NAME).get(0);
    }
    // Check for parameters
    if (fileDir == null)
    {
      return sendError(HttpResponseStatus.BAD_REQUEST, "filePath parameter is not provided", task);
    }

    // Example: dirPath=/backups/db1/part* gives directory /backups/db1 and expression part*. A
    // value with no '/' makes lastIndexOf return -1, so substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    String dirPath = fileDir.substring(0, fileDir.lastIndexOf('/'));
    String fileExpression = fileDir.substring(fileDir.lastIndexOf('/') + 1);
    if (!isInBackupArea(new File(dirPath), _backupRoots))
    {
      return sendError(HttpResponseStatus.FORBIDDEN, "Only backup directories are served", task);
    }
    boolean doesFileExist = false;
    // list() returns null when the path is not a readable directory, which leaves doesFileExist
    // false and ends in a 404.
    String[] files = new File(dirPath).list();
    if (null == files)
    {
      // dir does not exist
    }
    else
    {
      for (String f : new File(dirPath).list())
      {
        String fileName = new File(f).getName();
        // A trailing '*' is stripped so the match is a plain prefix test: part* becomes part and
        // matches an entry named part_0.
        if (fileExpression.endsWith("*"))
        {
          fileExpression = fileExpression.substring(0,
                                                    fileExpression.length() - 1);
        }
        if (fileName.startsWith(fileExpression))
        {
          doesFileExist = true;
        }
      }
    }
    // This check only gates the request; the archive below covers the whole directory, not just
    // the matching entries.
    if (!doesFileExist)
    {
      return sendError(HttpResponseStatus.NOT_FOUND, BACKUP_DIR_NOT_FOUND, task);
    }

    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

    // dirPath is handed to the shell as a positional argument so it is never parsed as shell syntax
    String[] cmd = { BIN_SH, "-c",
                    TAR_CF + "-C \"$1\" .", BIN_SH, dirPath };
    Process p = Runtime.getRuntime().exec(cmd);
    final InputStream is = p.getInputStream();
    final BufferedInputStream bIs = new BufferedInputStream(is);
    response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    Channel ch = task.getChannel();
    // The head carries no Content-Length, so the client finds the end of the body only when the
    // channel is closed after the stream.
    ch.write(response);
    ChannelFuture writeFuture;
    // ChunkedStream reads the tar output piece by piece as the channel accepts it, so the archive
    // is never held whole in memory.
    writeFuture = ch.write(new ChunkedStream(bIs));

    writeFuture.addListener(new ChannelFutureProgressListener()
    {

      @Override
      public void operationComplete(ChannelFuture future)
      {
        try
        {
          // Runs once the stream write succeeds or fails, closing both wrappers around the process
          // output.
          bIs.close();
          is.close();

        }
        catch (IOException e)
        {
          _log.error("Cannot close Input Stream", e);
        }
      }

      @Override
      public void operationProgressed(ChannelFuture future, long amount,
                                      long current, long total)
      {
        _log.info("Current : " + current + "; Total : " + total + "; Amount : "
            + amount);

      }
    });
    // The channel is closed after the body whatever the request's keep-alive setting.
    writeFuture.addListener(ChannelFutureListener.CLOSE);
    task.setResponse(response);
    return task;
  }

  private HttpTask sendError(HttpResponseStatus status, String message,
                             HttpTask task)
  {
    // The factory builds the error body, its status is then replaced with the given one, and the
    // response is only stored on the task, not written to the channel.
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(
                                                                                                      message));
    response.setStatus(status);
    task.setResponse(response);
    return task;
  }

}
