// Stand-in for LinkedIn's com.linkedin.container.rpc.trace.RpcTraceHandlerImpl (container RPC tracing, a host
// facility not served by any registry).
package com.linkedin.container.rpc.trace;

/**
 * The trace text is the token followed by the call details, joined by '|'; it is kept per thread until stopTrace.
 */
public class RpcTraceHandlerImpl implements RpcTraceHandler
{
  private final ThreadLocal<String> _currentTrace = new ThreadLocal<String>();
  private final RpcTraceTokenFinder _tokenFinder;
  private final RpcTraceTokenGenerator _tokenGenerator;

  public RpcTraceHandlerImpl(Config config)
  {
    _tokenFinder = config.getTokenFinder();
    _tokenGenerator = config.getTokenGenerator();
  }

  @Override
  public String startNewTrace(String[] callDetails)
  {
    return trace(_tokenGenerator.generateToken(), callDetails);
  }

  @Override
  public String addCallDetails(String[] callDetails)
  {
    return trace(_tokenFinder.getTraceToken(), callDetails);
  }

  private String trace(String token, String[] callDetails)
  {
    StringBuilder trace = new StringBuilder(String.valueOf(token));
    for (String detail : callDetails)
    {
      trace.append('|').append(detail);
    }
    _currentTrace.set(trace.toString());
    return trace.toString();
  }

  /** @return the trace of the current thread, or null */
  public String getCurrentTrace()
  {
    return _currentTrace.get();
  }

  @Override
  public void stopTrace()
  {
    _currentTrace.remove();
  }

  public static class Config
  {
    private String _restartNotification = RestartNotification.NONE.toString();
    private RpcTraceTokenFinder _tokenFinder;
    private RpcTraceTokenGenerator _tokenGenerator;
    private String _traceHeaderName;

    public String getRestartNotification()
    {
      return _restartNotification;
    }

    public void setRestartNotification(String restartNotification)
    {
      _restartNotification = restartNotification;
    }

    public RpcTraceTokenFinder getTokenFinder()
    {
      return _tokenFinder;
    }

    public void setTokenFinder(RpcTraceTokenFinder tokenFinder)
    {
      _tokenFinder = tokenFinder;
    }

    public RpcTraceTokenGenerator getTokenGenerator()
    {
      return _tokenGenerator;
    }

    public void setTokenGenerator(RpcTraceTokenGenerator tokenGenerator)
    {
      _tokenGenerator = tokenGenerator;
    }

    public String getTraceHeaderName()
    {
      return _traceHeaderName;
    }

    public void setTraceHeaderName(String traceHeaderName)
    {
      _traceHeaderName = traceHeaderName;
    }
  }
}
