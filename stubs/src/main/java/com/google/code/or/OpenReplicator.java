// Stand-in for LinkedIn's patched open-replicator (written from the Espresso callers); see the class comment.
package com.google.code.or;

import com.google.code.or.binlog.BinlogEventFilter;
import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4Header;
import com.google.code.or.binlog.BinlogParserContext;
import com.google.code.or.binlog.BinlogParserListener;
import com.google.code.or.binlog.impl.ChecksumType;
import com.google.code.or.binlog.impl.ReplicationBasedBinlogParser;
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
import com.google.code.or.common.glossary.column.StringColumn;
import com.google.code.or.common.util.QueryUtil;
import com.google.code.or.io.impl.SocketFactoryImpl;
import com.google.code.or.net.Packet;
import com.google.code.or.net.Transport;
import com.google.code.or.net.TransportException;
import com.google.code.or.net.impl.AuthenticatorImpl;
import com.google.code.or.net.impl.TransportImpl;
import com.google.code.or.net.impl.packet.ErrorPacket;
import com.google.code.or.net.impl.packet.ResultSetRowPacket;
import com.google.code.or.net.impl.packet.command.ComBinlogDumpPacket;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the OpenReplicator of LinkedIn's patched open-replicator; it replaces the class of the same name in
 * com.flipkart:open-replicator 1.0.8 (this source root comes first on the class path). Written from the callers
 * (com.linkedin.espresso.tools.mysql.EspressoBinlogDumper): it signs in to a MySQL/MariaDB server as a replication
 * client (the jar's transport and authenticator), asks for the binlog from a file and position, and parses what comes
 * with the jar's ReplicationBasedBinlogParser and event parsers; it is {@link Startable} and takes a parser listener.
 */
public class OpenReplicator implements Startable
{
  protected int port = 3306;
  protected String host;
  protected String user;
  protected String password;
  protected int serverId = 6789;
  protected String binlogFileName;
  protected long binlogPosition = 4;
  protected Transport transport;
  protected ReplicationBasedBinlogParser binlogParser;
  protected BinlogEventListener binlogEventListener;
  protected BinlogParserListener binlogParserListener;
  protected final AtomicBoolean running = new AtomicBoolean(false);

  @Override
  public void start() throws Exception
  {
    // Open-replicator claims the running flag first with compareAndSet. This stub sets it only
    // after the dump is accepted and the parser has started, so concurrent starts can both
    // connect, and a failed start leaves the flag false.
    if (running.get())
    {
      return;
    }
    TransportImpl transport = new TransportImpl();
    AuthenticatorImpl authenticator = new AuthenticatorImpl();
    authenticator.setUser(user);
    authenticator.setPassword(password);
    transport.setAuthenticator(authenticator);
    transport.setSocketFactory(new SocketFactoryImpl());
    transport.connect(host, port);
    this.transport = transport;

    binlogParser = new ReplicationBasedBinlogParser(binlogFileName, binlogPosition);
    binlogParser.registgerEventParser(new StopEventParser());
    binlogParser.registgerEventParser(new RotateEventParser());
    binlogParser.registgerEventParser(new IntvarEventParser());
    binlogParser.registgerEventParser(new XidEventParser());
    binlogParser.registgerEventParser(new RandEventParser());
    binlogParser.registgerEventParser(new QueryEventParser());
    binlogParser.registgerEventParser(new UserVarEventParser());
    binlogParser.registgerEventParser(new IncidentEventParser());
    binlogParser.registgerEventParser(new TableMapEventParser());
    binlogParser.registgerEventParser(new WriteRowsEventParser());
    binlogParser.registgerEventParser(new UpdateRowsEventParser());
    binlogParser.registgerEventParser(new DeleteRowsEventParser());
    binlogParser.registgerEventParser(new WriteRowsEventV2Parser());
    binlogParser.registgerEventParser(new UpdateRowsEventV2Parser());
    binlogParser.registgerEventParser(new DeleteRowsEventV2Parser());
    binlogParser.registgerEventParser(new FormatDescriptionEventParser());
    binlogParser.setTransport(transport);
    // the events the server makes up (a rotate to the next file; a format description for a start past it) have no
    // position: dropped
    binlogParser.setEventFilter(new BinlogEventFilter()
    {
      @Override
      public boolean accepts(BinlogEventV4Header header, BinlogParserContext context)
      {
        return header.getNextPosition() != 0;
      }
    });
    binlogParser.setEventListener(binlogEventListener);
    if (binlogParserListener != null)
    {
      binlogParser.addParserListener(binlogParserListener);
    }

    // events carry the checksum the server writes, once the client says it knows of checksums
    List<ResultSetRowPacket> rows = QueryUtil.query("SHOW GLOBAL VARIABLES LIKE 'binlog_checksum'", transport);
    if (!rows.isEmpty())
    {
      ChecksumType checksum = ChecksumType.valueOf(rows.get(0).getColumns().get(1).toString().toUpperCase());
      QueryUtil.query("SET @master_binlog_checksum = @@global.binlog_checksum", transport);
      binlogParser.setChecksumLength(checksum.getLength());
    }

    ComBinlogDumpPacket command = new ComBinlogDumpPacket();
    command.setBinlogFlag(0);
    command.setServerId(serverId);
    command.setBinlogPosition(binlogPosition);
    command.setBinlogFileName(StringColumn.valueOf(binlogFileName.getBytes("utf-8")));
    transport.getOutputStream().writePacket(command);
    transport.getOutputStream().flush();
    // the answer is an error, or else the server's first (fake) rotate event, which is dropped
    Packet answer = transport.getInputStream().readPacket();
    if (answer.getPacketBody()[0] == ErrorPacket.PACKET_MARKER)
    {
      throw new TransportException(ErrorPacket.valueOf(answer));
    }
    binlogParser.start();
    running.set(true);
  }

  @Override
  public void stop(long timeout, TimeUnit unit) throws Exception
  {
    if (running.compareAndSet(true, false))
    {
      transport.disconnect();
      binlogParser.stop(timeout, unit);
    }
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setServerId(int serverId)
  {
    this.serverId = serverId;
  }

  public long getBinlogPosition()
  {
    return binlogPosition;
  }

  public void setBinlogPosition(long binlogPosition)
  {
    this.binlogPosition = binlogPosition;
  }

  public String getBinlogFileName()
  {
    return binlogFileName;
  }

  public void setBinlogFileName(String binlogFileName)
  {
    this.binlogFileName = binlogFileName;
  }

  public void setBinlogEventListener(BinlogEventListener binlogEventListener)
  {
    this.binlogEventListener = binlogEventListener;
  }

  public void setBinlogParserListener(BinlogParserListener binlogParserListener)
  {
    this.binlogParserListener = binlogParserListener;
  }
}
