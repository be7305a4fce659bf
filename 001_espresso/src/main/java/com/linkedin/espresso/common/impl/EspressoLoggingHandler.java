/*
 * Logs Netty channel events. Exception events are logged at ERROR level along with their cause.
 * Messages that carry an HTTP request or response are logged at INFO level as their text lines,
 * with the first line dropped and a direction marker added in front of each remaining line. All
 * other events are ignored.
 */
package com.linkedin.espresso.common.impl;

import org.apache.commons.lang.StringUtils;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.logging.InternalLogLevel;

public class EspressoLoggingHandler extends LoggingHandler {

  /**
   * Each branch checks whether its level is enabled before building the text, so disabled levels
   * cost no string work.
   */
  @Override
  public void log(ChannelEvent e) {
    if (e instanceof ExceptionEvent) {
      if (getLogger().isEnabled(InternalLogLevel.ERROR)) {
        String msg = e.toString();
        getLogger().log(InternalLogLevel.ERROR, msg, ((ExceptionEvent) e).getCause());
      }
    } else {
      // Message events whose payload is neither an HttpRequest nor an HttpResponse fall through
      // without being logged.
      final InternalLogLevel messageLogLevel = InternalLogLevel.INFO;
      if (e instanceof MessageEvent) {
        if (getLogger().isEnabled(messageLogLevel)) {
          MessageEvent me = (MessageEvent)e;
          if (me.getMessage() instanceof HttpRequest) {
            HttpRequest req = (HttpRequest)me.getMessage();
            getLogger().log(messageLogLevel, getLogMessageFromRequest(req));
          } else if (me.getMessage() instanceof HttpResponse) {
            HttpResponse resp = (HttpResponse)me.getMessage();
            getLogger().log(messageLogLevel, getLogMessageFromResponse(resp));
          }
        }
      }
    }
  }

  /**
   * StringUtils.split joins runs of newlines, so blank lines disappear. Index 0 is skipped, so
   * text such as "A\nB\nC" becomes ">> B\n>> C\n"; a single-line string gives an empty message.
   */
  private String getLogMessageFromRequest(HttpRequest req) {
    String requestString = req.toString();
    String[] requestLines = StringUtils.split(requestString,"\n");
    StringBuffer requestLog = new StringBuffer();
    for (int i = 1; i < requestLines.length; i++) {
      requestLog.append(">> ").append(requestLines[i]).append("\n");
    }
    return requestLog.toString();
  }

  private String getLogMessageFromResponse(HttpResponse response) {
    String responseString = response.toString();
    String[] responseLines = StringUtils.split(responseString,"\n");
    StringBuffer responseLog = new StringBuffer();
    // Works the same way as the request version but marks each line with "<<" for outgoing data.
    for (int i = 1; i < responseLines.length; i++) {
      responseLog.append("<< ").append(responseLines[i]).append("\n");
    }
    return responseLog.toString();
  }
}
