// Stand-in for LinkedIn's patched open-replicator (written from the Espresso callers); see the class comment.
package com.google.code.or.binlog.impl;

import com.google.code.or.binlog.BinlogEventParser;
import com.google.code.or.binlog.BinlogEventV4;
import com.google.code.or.binlog.impl.event.BinlogEventV4HeaderImpl;
import com.google.code.or.binlog.impl.event.FormatDescriptionEvent;
import com.google.code.or.binlog.impl.event.QueryEvent;
import com.google.code.or.common.glossary.column.StringColumn;
import com.google.code.or.common.util.CodecUtils;
import com.google.code.or.common.util.IOUtils;
import com.google.code.or.common.util.MySQLConstants;
import com.google.code.or.io.XInputStream;
import com.google.code.or.io.impl.XInputStreamImpl;
import com.google.code.or.io.util.RamdomAccessFileInputStream;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the FileBasedBinlogParser of LinkedIn's patched open-replicator; it replaces the class of the same name
 * in com.flipkart:open-replicator 1.0.8 (this source root comes first on the class path). Written from the callers
 * (com.linkedin.espresso.tools.mysql.EspressoBinlogDumper, com.google.code.or.OpenParser): a no-arg constructor with
 * setters for the file and the start position, an {@link #onFormatDescriptionEvent} hook, and the format description
 * it read or was given, so that a later parse can start past it. It reads the file with the jar's event parsers on the
 * jar's AbstractBinlogParser, and stops itself (telling its parser listeners) at the end of the file or past the stop
 * position.
 *
 * Binlogs of MySQL 5.6.1+ and MariaDB 5.3+ end each event with a checksum when their format description says so; it is
 * skipped. MariaDB's own event types (160 and up, beyond the jar's parser table) are skipped, except that a GTID event
 * opening a transaction is handed on as the "BEGIN" query event MySQL writes there (as MariaDB itself hands it to
 * replication clients that know no GTIDs).
 */
public class FileBasedBinlogParser extends AbstractBinlogParser
{
  private static final int MARIADB_GTID_EVENT = 162;
  private static final int GTID_FLAG_STANDALONE = 1;

  protected XInputStream is;
  protected String binlogFileName;
  protected String binlogFilePath;
  protected long stopPosition = 0;
  protected long startPosition = 4;
  protected FormatDescriptionEvent formatDescription;

  public FileBasedBinlogParser()
  {
    context = new Context()
    {
      @Override
      public void onEvents(BinlogEventV4 event)
      {
        if (event instanceof FormatDescriptionEvent)
        {
          onFormatDescriptionEvent((FormatDescriptionEvent) event);
        }
        super.onEvents(event);
      }
    };
  }

  /** Called with each format description event read, before the listener gets it. */
  protected void onFormatDescriptionEvent(FormatDescriptionEvent event)
  {
    setFormatDescription(event);
  }

  @Override
  public FormatDescriptionEvent getFormatDescription()
  {
    return formatDescription;
  }

  /** The format description of the file, for a parse that starts past it: it tells whether events carry checksums. */
  public void setFormatDescription(FormatDescriptionEvent event)
  {
    formatDescription = event;
    byte[] types = event.getEventTypes();
    String[] version = event.getServerVersion().toString().split("\\D+");
    int v = 0;
    for (int i = 0; i < 3; i++)
    {
      v = v * 100 + ((i < version.length && !version[i].isEmpty()) ? Integer.parseInt(version[i]) : 0);
    }
    boolean checksumAware = (v >= 50601) || ((v >= 50300) && event.getServerVersion().toString().contains("MariaDB"));
    // a checksum-aware server ends the format description with the checksum algorithm (1 = CRC32) and a checksum
    setChecksumLength((checksumAware && (types.length >= 5) && (types[types.length - 5] == 1)) ? 4 : 0);
  }

  @Override
  protected void doStart() throws Exception
  {
    is = new XInputStreamImpl(new RamdomAccessFileInputStream(new File(binlogFilePath, binlogFileName)));
    if (!CodecUtils.equals(is.readBytes(MySQLConstants.BINLOG_MAGIC.length), MySQLConstants.BINLOG_MAGIC))
    {
      IOUtils.closeQuietly(is);
      throw new IOException("invalid binlog magic, file: " + binlogFileName);
    }
    if (startPosition > MySQLConstants.BINLOG_MAGIC.length)
    {
      is.skip(startPosition - MySQLConstants.BINLOG_MAGIC.length);
    }
  }

  @Override
  protected void doStop(long timeout, TimeUnit unit) throws Exception
  {
    IOUtils.closeQuietly(is);
  }

  @Override
  protected void doParse() throws Exception
  {
    try
    {
      while (isRunning() && (is.available() > 0))
      {
        BinlogEventV4HeaderImpl header = new BinlogEventV4HeaderImpl();
        header.setTimestamp(is.readLong(4) * 1000L);
        header.setEventType(is.readInt(1));
        header.setServerId(is.readLong(4));
        header.setEventLength(is.readInt(4));
        header.setNextPosition(is.readLong(4));
        header.setFlags(is.readInt(2));
        header.setTimestampOfReceipt(System.currentTimeMillis());
        if ((stopPosition > 0) && (header.getPosition() > stopPosition))
        {
          break;
        }
        int type = header.getEventType();
        // the format description keeps its checksum: its parser reads it with the event types
        int checksum = (type == FormatDescriptionEvent.EVENT_TYPE) ? 0 : getChecksumLength();
        is.setReadLimit((int) (header.getEventLength() - header.getHeaderLength()) - checksum);
        if (type == MARIADB_GTID_EVENT)
        {
          onGtidEvent(header);
        }
        else
        {
          BinlogEventParser parser = (type < parsers.length) ? getEventParser(type) : null;
          if ((parser == null) || ((eventFilter != null) && !eventFilter.accepts(header, context)))
          {
            parser = defaultParser;
          }
          parser.parse(is, header, context);
        }
        if (is.available() != 0)
        {
          throw new IOException("assertion failed, available: " + is.available() + ", event type: " + type);
        }
        is.setReadLimit(0);
        is.skip(checksum);
      }
    }
    finally
    {
      stop(0, TimeUnit.MILLISECONDS);
    }
  }

  private void onGtidEvent(BinlogEventV4HeaderImpl header) throws IOException
  {
    is.skip(12); // sequence number, domain id
    int flags = is.readInt(1);
    is.skip(is.available());
    if ((flags & GTID_FLAG_STANDALONE) == 0)
    {
      header.setEventType(MySQLConstants.QUERY_EVENT);
      QueryEvent begin = new QueryEvent(header);
      begin.setDatabaseName(StringColumn.valueOf(new byte[0]));
      begin.setSql(StringColumn.valueOf("BEGIN".getBytes()));
      context.getEventListener().onEvents(begin);
    }
  }

  public void setBinlogFileName(String binlogFileName)
  {
    this.binlogFileName = binlogFileName;
  }

  public void setBinlogFilePath(String binlogFilePath)
  {
    this.binlogFilePath = binlogFilePath;
  }

  public void setStopPosition(long stopPosition)
  {
    this.stopPosition = stopPosition;
  }

  public void setStartPosition(long startPosition)
  {
    this.startPosition = startPosition;
  }
}
