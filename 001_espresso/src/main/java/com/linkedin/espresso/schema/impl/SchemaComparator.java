package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.EspressoSchema;

import java.util.Comparator;

/**
 * Orders schemas of any kind (DB, table, document, metadata) by name, then by version.
 * The schemas compared must be {@link EspressoSchema}s.
 */
public class SchemaComparator implements Comparator<Object>
{
  private static final SchemaComparator _instance = new SchemaComparator();

  @SuppressWarnings("unchecked")
  public static <T> Comparator<T> getInstance()
  {
    return (Comparator<T>) (Comparator<?>) _instance;
  }

  private SchemaComparator()
  {
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    EspressoSchema s1 = (EspressoSchema) o1;
    EspressoSchema s2 = (EspressoSchema) o2;
    int nameCompare = s1.getName().compareTo(s2.getName());
    if (nameCompare == 0)
    {
      return s1.getVersion() - s2.getVersion();
    }
    return nameCompare;
  }
}
