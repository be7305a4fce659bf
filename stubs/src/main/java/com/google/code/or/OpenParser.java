// Stand-in for LinkedIn's patched open-replicator (written from the Espresso callers); see the class comment.
package com.google.code.or;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogParser;
import com.google.code.or.binlog.BinlogParserListener;
import com.google.code.or.binlog.impl.FileBasedBinlogParser;
import com.google.code.or.binlog.impl.event.FormatDescriptionEvent;
import com.google.code.or.binlog.impl.parser.DeleteRowsEventParser;
import com.google.code.or.binlog.impl.parser.DeleteRowsEventV2Parser;
import com.google.code.or.binlog.impl.parser.FormatDescriptionEventParser;
import com.google.code.or.binlog.impl.parser.IncidentEventParser;
import com.google.code.or.binlog.impl.parser.IntvarEventParser;
import com.google.code.or.binlog.impl.parser.QueryEventParser;
import com.google.code.or.binlog.impl.parser.RandEventParser;
import com.google.code.or.binlog.impl.parser.RotateEventParser;
import com.google.code.or.binlog.impl.parser.StopEventParser;
import com.google.code.or.binlog.impl.parser.TableMapEventParser;
import com.google.code.or.binlog.impl.parser.UpdateRowsEventParser;
import com.google.code.or.binlog.impl.parser.UpdateRowsEventV2Parser;
import com.google.code.or.binlog.impl.parser.UserVarEventParser;
import com.google.code.or.binlog.impl.parser.WriteRowsEventParser;
import com.google.code.or.binlog.impl.parser.WriteRowsEventV2Parser;
import com.google.code.or.binlog.impl.parser.XidEventParser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the OpenParser of LinkedIn's patched open-replicator; it replaces the class of the same name in
 * com.flipkart:open-replicator 1.0.8 (this source root comes first on the class path). Written from the callers
 * (com.linkedin.espresso.tools.mysql.EspressoBinlogDumper): it reads one binlog file from a start to a stop position
 * (0: to the end) with a given parser, or else with a FileBasedBinlogParser holding the jar's event parsers; it is
 * {@link Startable}, takes a parser listener, and takes the file's format description for a start past it.
 */
public class OpenParser implements Startable
{
  protected long stopPosition;
  protected long startPosition;
  protected String binlogFileName;
  protected String binlogFilePath;
  protected BinlogParser binlogParser;
  protected BinlogEventListener binlogEventListener;
  protected BinlogParserListener binlogParserListener;
  protected FormatDescriptionEvent formatDescription;
  protected final AtomicBoolean running = new AtomicBoolean(false);

  @Override
  public void start() throws Exception
  {
    if (!running.compareAndSet(false, true))
    {
      return;
    }
    if (binlogParser == null)
    {
      binlogParser = getDefaultBinlogParser();
    }
    binlogParser.setEventListener(binlogEventListener);
    if (binlogParserListener != null)
    {
      binlogParser.addParserListener(binlogParserListener);
    }
    binlogParser.start();
  }

  @Override
  public void stop(long timeout, TimeUnit unit) throws Exception
  {
    if (running.compareAndSet(true, false))
    {
      binlogParser.stop(timeout, unit);
    }
  }

  protected FileBasedBinlogParser getDefaultBinlogParser()
  {
    FileBasedBinlogParser parser = new FileBasedBinlogParser();
    parser.setBinlogFilePath(binlogFilePath);
    parser.setBinlogFileName(binlogFileName);
    parser.setStartPosition(startPosition);
    parser.setStopPosition(stopPosition);
    if (formatDescription != null)
    {
      parser.setFormatDescription(formatDescription);
    }
    parser.registgerEventParser(new StopEventParser());
    parser.registgerEventParser(new RotateEventParser());
    parser.registgerEventParser(new IntvarEventParser());
    parser.registgerEventParser(new XidEventParser());
    parser.registgerEventParser(new RandEventParser());
    parser.registgerEventParser(new QueryEventParser());
    parser.registgerEventParser(new UserVarEventParser());
    parser.registgerEventParser(new IncidentEventParser());
    parser.registgerEventParser(new TableMapEventParser());
    parser.registgerEventParser(new WriteRowsEventParser());
    parser.registgerEventParser(new UpdateRowsEventParser());
    parser.registgerEventParser(new DeleteRowsEventParser());
    parser.registgerEventParser(new WriteRowsEventV2Parser());
    parser.registgerEventParser(new UpdateRowsEventV2Parser());
    parser.registgerEventParser(new DeleteRowsEventV2Parser());
    parser.registgerEventParser(new FormatDescriptionEventParser());
    return parser;
  }

  public long getStopPosition()
  {
    return stopPosition;
  }

  public void setStopPosition(long stopPosition)
  {
    this.stopPosition = stopPosition;
  }

  public void setStartPosition(long startPosition)
  {
    this.startPosition = startPosition;
  }

  public String getBinlogFileName()
  {
    return binlogFileName;
  }

  public void setBinlogFileName(String binlogFileName)
  {
    this.binlogFileName = binlogFileName;
  }

  public String getBinlogFilePath()
  {
    return binlogFilePath;
  }

  public void setBinlogFilePath(String binlogFilePath)
  {
    this.binlogFilePath = binlogFilePath;
  }

  public BinlogParser getBinlogParser()
  {
    return binlogParser;
  }

  public void setBinlogParser(BinlogParser binlogParser)
  {
    this.binlogParser = binlogParser;
  }

  public void setBinlogEventListener(BinlogEventListener binlogEventListener)
  {
    this.binlogEventListener = binlogEventListener;
  }

  public void setBinlogParserListener(BinlogParserListener binlogParserListener)
  {
    this.binlogParserListener = binlogParserListener;
  }

  public void setFormatDescription(FormatDescriptionEvent formatDescription)
  {
    this.formatDescription = formatDescription;
  }
}
