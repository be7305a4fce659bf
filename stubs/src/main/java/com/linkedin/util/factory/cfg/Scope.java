// Stand-in for the configuration scope of LinkedIn's com.linkedin.util.factory framework (not served by any
// registry).
package com.linkedin.util.factory.cfg;

/**
 * A dotted prefix of configuration property names.
 */
public class Scope
{
  public static final Scope ROOT = new Scope("");

  private final String _prefix;

  private Scope(String prefix)
  {
    _prefix = prefix;
  }

  public Scope child(String name)
  {
    return new Scope(_prefix.isEmpty() ? name : _prefix + "." + name);
  }

  /** @return the full property name of <code>name</code> in this scope */
  public String qualify(String name)
  {
    return _prefix.isEmpty() ? name : _prefix + "." + name;
  }

  @Override
  public String toString()
  {
    return _prefix;
  }
}
