// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/**
 * Base of the model classes: a typed view over one {@link ZNRecord}.
 */
public class HelixProperty
{
  protected final ZNRecord _record;

  public HelixProperty(String id)
  {
    this(new ZNRecord(id));
  }

  public HelixProperty(ZNRecord record)
  {
    _record = record;
  }

  public ZNRecord getRecord()
  {
    return _record;
  }

  public String getId()
  {
    return _record.getId();
  }

  /** Wraps a record in the given model class (via its ZNRecord constructor). */
  public static <T extends HelixProperty> T convertToTypedInstance(Class<T> clazz, ZNRecord record)
  {
    if (record == null)
    {
      return null;
    }
    try
    {
      return clazz.getConstructor(ZNRecord.class).newInstance(record);
    }
    catch (Exception e)
    {
      throw new HelixException("cannot wrap record " + record.getId() + " in " + clazz.getName(), e);
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof HelixProperty && getClass() == obj.getClass()
        && _record.equals(((HelixProperty) obj)._record);
  }

  @Override
  public int hashCode()
  {
    return _record.hashCode();
  }

  @Override
  public String toString()
  {
    return _record.toString();
  }
}
