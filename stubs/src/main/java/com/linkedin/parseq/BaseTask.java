// Stand-in for LinkedIn's com.linkedin.parseq.BaseTask (ParSeq; no registry serves it): a named task whose run()
// gives a promise of its result.
package com.linkedin.parseq;

import com.linkedin.parseq.promise.Promise;

public abstract class BaseTask<T>
{
  private final String _name;

  protected BaseTask(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  protected abstract Promise<? extends T> run(Context context) throws Throwable;
}
