// Stand-in for LinkedIn's com.linkedin.parseq.promise.PromiseException (ParSeq): get() of a failed promise.
package com.linkedin.parseq.promise;

public class PromiseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PromiseException(Throwable cause)
  {
    super(cause);
  }
}
