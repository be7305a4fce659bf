// Stand-in for LinkedIn's patched open-replicator (written from the Espresso callers); see the class comment.
package com.google.code.or.binlog;

import com.google.code.or.binlog.impl.event.FormatDescriptionEvent;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BinlogParser of LinkedIn's patched open-replicator; it replaces the interface of the same name in
 * com.flipkart:open-replicator 1.0.8 (this source root comes first on the class path), whose parsers implement it.
 * Written from the callers (com.linkedin.espresso.tools.mysql.EspressoBinlogDumper): the jar's parser plus
 * {@link #getFormatDescription()}.
 */
public interface BinlogParser
{
  boolean isRunning();

  void start() throws Exception;

  void stop(long timeout, TimeUnit unit) throws Exception;

  void setEventFilter(BinlogEventFilter filter);

  void setEventListener(BinlogEventListener listener);

  void setChecksumLength(int checksumLength);

  int getChecksumLength();

  List<BinlogParserListener> getParserListeners();

  boolean addParserListener(BinlogParserListener listener);

  boolean removeParserListener(BinlogParserListener listener);

  void setParserListeners(List<BinlogParserListener> listeners);

  BinlogParserContext getContext();

  void setContext(BinlogParserContext context);

  /** The format description event the parser read from its binlog, or null (none read, or a server's binlog). */
  default FormatDescriptionEvent getFormatDescription()
  {
    return null;
  }
}
