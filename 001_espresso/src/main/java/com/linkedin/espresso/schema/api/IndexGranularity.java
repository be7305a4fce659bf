/*
 * Wraps one granularity Type; the constructor accepts any value, including null.
 */
package com.linkedin.espresso.schema.api;

public class IndexGranularity 
{
  public enum Type
  {
    PartitionKey,
    Partition
  }
  
  private final Type type;

  public IndexGranularity(Type type)
  {
    this.type = type;
  }

  public Type getType()
  {
    return type;
  }
}
