/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging.handling;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of a message handler; the task result map is sent back as the reply's result map,
 * with "SUCCESS" and "INTERRUPTED" added.
 */
public class HelixTaskResult
{
  private boolean _success;
  private String _message = "";
  private boolean _interrupted = false;
  private Exception _exception;
  private final Map<String, String> _taskResultMap = new HashMap<String, String>();

  public boolean isSucess()
  {
    return _success;
  }

  public void setSuccess(boolean success)
  {
    _success = success;
  }

  public boolean isInterrupted()
  {
    return _interrupted;
  }

  public void setInterrupted(boolean interrupted)
  {
    _interrupted = interrupted;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setMessage(String message)
  {
    _message = message;
  }

  public Exception getException()
  {
    return _exception;
  }

  public void setException(Exception exception)
  {
    _exception = exception;
  }

  public Map<String, String> getTaskResultMap()
  {
    return _taskResultMap;
  }
}
