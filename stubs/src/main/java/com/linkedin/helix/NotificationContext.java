/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

/**
 * What a listener, state model or message handler is told about the change that called it.
 */
public class NotificationContext
{
  public enum Type
  {
    INIT,
    CALLBACK,
    FINALIZE
  }

  private final HelixManager _manager;
  private Type _type = Type.CALLBACK;

  public NotificationContext(HelixManager manager)
  {
    _manager = manager;
  }

  public HelixManager getManager()
  {
    return _manager;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }
}
