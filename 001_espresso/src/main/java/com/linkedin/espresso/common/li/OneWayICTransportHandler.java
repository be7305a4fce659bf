package com.linkedin.espresso.common.li;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.impl.InternalIC;
import com.linkedin.container.ic.impl.StaticICFinder;
import com.linkedin.espresso.common.logging.RequestContext;
import com.linkedin.espresso.common.logging.RequestContextFinder;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.xeril.util.config.ConfigHelper;

/**
 * A channel handler that reads and writes oneWay InternalIC values to and from the InternalIC associated with the
 * current thread. OneWay InternalIC values are written into outbound HTTP requests as prefixed headers. OneWay
 * InternalIC values are added to the InternalIC found on the current thread from the headers of the inbound HTTP request.
 */
public class OneWayICTransportHandler extends SimpleChannelHandler
{
  private static final Logger _log = Logger.getLogger(OneWayICTransportHandler.class);
  private final String _headerPrefix;
  private final ICFinder _icFinder;

  /**
   * Takes the IC finder and header prefix from Config, so the defaults there apply when nothing is
   * set.
   */
  public OneWayICTransportHandler(Config config)
  {
    this(config.getIcFinder(), config.getHeaderPrefix());
  }

  public OneWayICTransportHandler(ICFinder icFinder, String icHeaderPrefix)
  {
    _icFinder = icFinder;
    _headerPrefix = icHeaderPrefix;
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    // Any failure while moving IC values is logged and swallowed, and the finally block always
    // passes the event upstream, so IC handling can never stop a request.
    try
    {
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
      context.getTimer().touch(getClass(), "messageReceived");

      if (e.getMessage() instanceof HttpRequest)
      {
        HttpRequest request = (HttpRequest) e.getMessage();

        // The map is only built when debug logging is on, so no per-header copies are made
        // otherwise.
        Map<String, String> icHeadersForDebugLog = null;
        if (_log.isDebugEnabled())
        {
          icHeadersForDebugLog = new HashMap<String, String>();
        }

        // Never carry over InternalIC data to the next request. InternalIC data should only live within the logical
        // request.
        _icFinder.removeCurrent();

        for (Map.Entry<String, String> entry : request.getHeaders())
        {
          // A null result means the header is not IC data and is left in the request untouched.
          String icEntryName = getICEntryName(entry.getKey());
          if (icEntryName != null)
          {
            // Found a IC entry
            String icEntryValue = entry.getValue();
            // Get the InternalIC found on the current thread.
            _icFinder.findCurrent().setOneWayValue(icEntryName, icEntryValue);

            // We need to remove the entry from the headers, it's internal data
            request.removeHeader(entry.getKey());
            if (icHeadersForDebugLog != null)
            {
              icHeadersForDebugLog.put(icEntryName, icEntryValue);
            }
          }
        }

        if (icHeadersForDebugLog != null)
        {
          _log.debug("Read (" + icHeadersForDebugLog.size() + ") headers from IC: " + icHeadersForDebugLog);
        }
      }
    }
    catch (Throwable t)
    {
      _log.error("Unexpected Throwable in messageReceived. The Throwable will be ignored.", t);
    }
    finally
    {
      super.messageReceived(ctx, e);
    }
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    try
    {
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
      context.getTimer().touch(getClass(), "writeRequested");

      if (e.getMessage() instanceof HttpRequest)
      {
        HttpRequest request = (HttpRequest) e.getMessage();

        // Find the InternalIC of the current thread
        InternalIC ic = (InternalIC) _icFinder.findCurrent();
        Map<String, String> icHeadersForDebugLog = null;
        if (_log.isDebugEnabled())
        {
          icHeadersForDebugLog = new HashMap<String, String>();
        }
        // Writes every oneWay value on the current thread's InternalIC as a header. If the finder
        // returns something that is not an InternalIC, the cast fails and the write proceeds
        // without IC headers.
        for (Map.Entry<String, String> entry : ic.getOneWayValues().entrySet())
        {
          String icHeaderName = getICHeaderName(entry.getKey());
          String icHeaderValue = entry.getValue();
          request.addHeader(icHeaderName, icHeaderValue);
          if (icHeadersForDebugLog != null)
          {
            icHeadersForDebugLog.put(icHeaderName, icHeaderValue);
          }
        }
        if (icHeadersForDebugLog != null)
        {
          _log.debug("Wrote (" + icHeadersForDebugLog.size() + ") headers to IC: " + icHeadersForDebugLog);
        }
      }
    }
    catch (Throwable t)
    {
      _log.error("Unexpected Throwable in writeRequested. The Throwable will be ignored.", t);
    }
    finally
    {
      super.writeRequested(ctx, e);
    }
  }

  /**
   * If no headerPrefix was configured then we need to use the HTTP header names directly as
   * the IC entry names. That is, there is no prefix that needs to be stripped from HTTP headers as we do collect IC
   * entries.
   */
  String getICEntryName(String headerName)
  {
    // With a null prefix every inbound header becomes an IC entry and is removed from the request.
    if (_headerPrefix == null)
    {
      return (headerName);
    }

    // The match is case-sensitive. Example: with prefix P, header P + "foo" yields entry name
    // "foo"; header "foo" yields null.
    if (headerName.startsWith(_headerPrefix))
    {
      return (headerName.substring(_headerPrefix.length()));
    }

    // Not an IC entry
    return (null);
  }

  /**
   * If no headerPrefix was configured then we need to use the IC entry names directly as
   * the HTTP header names. That is, there is no prefix that needs to be added when scanning the IC entries.
   */
  String getICHeaderName(String icEntryName)
  {
    // The inverse of getICEntryName, so an entry written here is read back under the same name on
    // the receiving side.
    return (_headerPrefix != null ? _headerPrefix + icEntryName : icEntryName);
  }

  public static class Config
  {
    /**
     * Setting this to null switches both directions to unprefixed names.
     */
    private String _headerPrefix = "X-LI-R2-W-IC-1-";
    private ICFinder _icFinder = new StaticICFinder();

    public String getHeaderPrefix()
    {
      return _headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix)
    {
      _headerPrefix = headerPrefix;
    }

    public ICFinder getIcFinder()
    {
      return (ICFinder) ConfigHelper.getRequired(_icFinder);
    }

    public void setIcFinder(ICFinder icFinder)
    {
      _icFinder = icFinder;
    }
  }
}
