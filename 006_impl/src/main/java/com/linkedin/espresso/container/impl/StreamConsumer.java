/*
 * Receives a backup stream sent as a chunked HTTP PUT and writes it to a file chosen by a resolver
 * that matches the stream type. The first request, whose URI begins with /BackupStreaming, is
 * parsed into stream type, database, partition, SCN and start time. The resolver then gives the
 * directory and file name, any existing file is replaced, and an output stream is opened. Later
 * chunks are appended to that stream until the last one, which flushes and closes it and answers
 * with the file path. Because the file, stream, chunk flag and byte count are instance fields, one
 * instance handles one upload at a time.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.METHOD_NOT_ALLOWED;

public class StreamConsumer extends SimpleChannelUpstreamHandler
{
  public static Logger _log = Logger.getLogger(StreamConsumer.class);
  private final BackupPathResolver[] _pathResolvers;
  public static final String COMMAND_NAME = "BackupStreaming";
  /**
   * Set to true only once the output file is open, and cleared after the last chunk; chunks are
   * consumed only while it is true.
   */
  private final AtomicReference<Boolean> _isChunked = new AtomicReference<Boolean>(false);
  private File _file;
  private FileOutputStream _fos;
  /**
   * Running total of chunk payload bytes, logged when the last chunk arrives.
   */
  private AtomicLong _totalBytesReceived = new AtomicLong(0);

  public StreamConsumer(BackupPathResolver[] pathResolvers)
  {
    _pathResolvers = pathResolvers;
  }

  /**
   * Builds the six-segment URI in the order messageReceived reads it after splitting: command,
   * stream type, database, partition id, SCN, start time.
   */
  public static String getPath(String streamType, Partition p,
                               EspressoSCN scn,
                               long startedUtcTimeMillis)
  {
    return "/" + StreamConsumer.COMMAND_NAME + "/" +
        streamType + "/" +
        p.getDbName() + "/" +
        p.getPartitionId() + "/" +
        scn.getSCN() + "/" +
        startedUtcTimeMillis
        ;
  }

  @Override
  public void exceptionCaught(final ChannelHandlerContext ctx,  final ExceptionEvent e) throws Exception
  {
    final Throwable cause = e.getCause();
    _log.error("Exception caught in the StreamConsumer Handler while processing backup stream",
               cause);
    // I/O failures close the channel without a reply; any other cause is first written back as an
    // error response.
    if (cause instanceof ClosedChannelException || cause instanceof IOException) {
      e.getChannel().close();
    } else {
      HttpResponse response = HttpResponseFactory.createNewErrorResponse(
          cause);
      e.getChannel().write(response);
      e.getChannel().close();
    }
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) throws Exception
  {
    if (e.getMessage() instanceof HttpRequest)
    {
      HttpRequest httpRequest = (HttpRequest)e.getMessage();

      // URIs outside the backup command are passed on to the next handler untouched.
      if (!httpRequest.getUri().startsWith("/" + COMMAND_NAME)) {
        ctx.sendUpstream(e);
        return;
      }

      if (httpRequest.getMethod() != HttpMethod.PUT)
      {
        e.getChannel().write(sendError(METHOD_NOT_ALLOWED, "Can only process PUT's"));
        return;
      }

      // A non-chunked PUT skips this block and reaches the sendUpstream call at the end of the
      // method.
      if (httpRequest.isChunked())
      {
        String uri = httpRequest.getUri();
        if (_log.isDebugEnabled())
        {
          _log.debug("URI received is " + uri);
        }
        // StringUtils.split drops empty tokens, so the leading slash yields no empty part and
        // keyParts[0] is the command name.
        String[] keyParts = StringUtils.split(uri, '/');

        // uri must be in the following format
        // /{commandName}/{streamType}/{dbName}/{partitionId}/{scn}/{startedUtcTimeMillis}
        if (keyParts.length != 6)
        {
          e.getChannel().write(
              sendError(BAD_REQUEST,"Request URI is incorrect " +
                  uri + ". It must be PUT " +
                  "/CommandName/StreamType/DbName/PartitionId/SCN/StartedUtcTimeMillis"));
          return;
        }

        String streamType;
        EspressoSCN scn;
        Partition p;
        long startedUtcTimeMillis;
        // Integer.valueOf and Long.valueOf throw NumberFormatException, a subclass of
        // IllegalArgumentException, so non-numeric or out-of-range numbers are caught here along
        // with rejected database names.
        try {
          String dbName = fetchDBName(keyParts);
          streamType = fetchStreamType(keyParts);
          int partitionId = fetchPartitionId(keyParts);
          scn = fetchEspressoSCN(keyParts);
          p = new Partition(dbName, partitionId);
          startedUtcTimeMillis = fetchStartedUtcTimeMillis(keyParts);
        } catch (IllegalArgumentException ex) {
          e.getChannel().write(
              sendError(BAD_REQUEST,"Request URI is incorrect " + uri + ". It must be PUT " +
                  "/CommandName/StreamType/DbName/PartitionId/SCN . " + ex.getMessage()));
          return;
        }

        BackupPathResolver resolver = getPathResolver(streamType);
        if (resolver == null)
        {
          e.getChannel().write(
              sendError(BAD_REQUEST,"Path resolver cannot be found for " + uri));
          return;
        }

        // The partition directory, including any missing parents, is created on first use.
        File dir = new File(resolver.getPartitionRootPath(p));
        if (!dir.exists())
        {
          dir.mkdirs();
        }
        _file = new File(dir.getAbsolutePath() + "/" + resolver.backupSCNToFileName(p, scn, startedUtcTimeMillis));
        // An earlier file with the same name is deleted so the upload starts from an empty file.
        if (_file.exists())
        {
          _log.warn("Deleting file " + _file.getAbsolutePath() + " for writing " + streamType + " Backup of Partition " + p.toString());
          _file.delete();
        }

        _file.createNewFile();

        _log.info("Created file " + _file.getAbsolutePath() + " for writing " + streamType + " Backup of Partition " + p.toString());
        _fos = new FileOutputStream(_file);

        // Set only after the stream is open, so the chunk branch never writes to an unopened
        // stream.
        _isChunked.set(true);
        return;
      }
    }
    else if (e.getMessage() instanceof HttpChunk && _isChunked.get())
    {
      // Chunks that arrive before a file is opened, or after the last chunk, fail the flag check
      // and go upstream instead.
      HttpChunk chunk = (HttpChunk) e.getMessage();
      // The array is sized to the readable bytes, and readBytes then consumes exactly that many
      // from the buffer.
      byte[] data = new byte[chunk.getContent().readableBytes()];
      _totalBytesReceived.addAndGet(data.length);

      chunk.getContent().readBytes(data);
      _fos.write(data);

      if (_log.isDebugEnabled())
      {
        _log.debug("Content len : " + data.length);
      }

      // On the last chunk the stream is closed, the flag is cleared and the client gets a success
      // response carrying the absolute file path in Content-Location.
      if (chunk.isLast())
      {
        _log.info("Total bytes written to file " + _file.getAbsolutePath() + " are " + _totalBytesReceived.get());
        _fos.flush();
        _fos.close();
        _isChunked.set(false);
        HttpResponse response = HttpResponseFactory.createEmptySuccessResponse();
        response.setHeader(HttpHeaders.Names.CONTENT_LOCATION, _file.getAbsolutePath());
        e.getChannel().write(response);
      }
      return;
    }
    ctx.sendUpstream(e);
  }

  private BackupPathResolver getPathResolver(String streamType)
  {
    for (BackupPathResolver resolver : _pathResolvers)
    {
      // Null entries are skipped; the first resolver whose backup type equals the stream type
      // wins, and null is returned if none matches.
      if (resolver == null || !streamType.equals(resolver.getBackupType())) continue;
      if (_log.isDebugEnabled())
      {
        _log.debug("Path resolver found for " + streamType);
      }
      return resolver;
    }
    return null;
  }

  private String fetchStreamType(String[] keyParts)
  {
    return keyParts[1];
  }

  private String fetchDBName(String[] keyParts)
  {
    String dbName = keyParts[2];
    // Splitting on '/' already removes slashes; this also rejects ".", ".." and backslashes, so
    // the name cannot be a relative-directory segment.
    if (".".equals(dbName) || "..".equals(dbName) || dbName.indexOf('\\') >= 0)
    {
      throw new IllegalArgumentException("Invalid database name " + dbName);
    }
    return dbName;
  }

  private int fetchPartitionId(String[] keyParts)
  {
    return Integer.valueOf(keyParts[3]);
  }

  private EspressoSCN fetchEspressoSCN(String[] keyParts)
  {
    String scn = keyParts[4];
    long scnLong = Long.valueOf(scn);
    return new EspressoSCN(scnLong);
  }

  private long fetchStartedUtcTimeMillis(String[] keyParts)
  {
    String startedUtcTimeMillis = keyParts[5];
    return Long.valueOf(startedUtcTimeMillis);
  }

  /**
   * Only builds the response; callers write it to the channel. The given status replaces whatever
   * status the factory set.
   */
  private HttpResponse sendError(HttpResponseStatus status, String message)
  {
    _log.error("Error processing BackupStreamConsumer command. " + message);
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(
        new RequestProcessingException(message));
    response.setStatus(status);
    return response;
  }
}
