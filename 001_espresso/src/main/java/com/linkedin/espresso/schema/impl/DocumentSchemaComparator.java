/*
 * Orders document schemas by name, then by ascending version within one name; one shared instance
 * is exposed through getInstance.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.DocumentSchema;

import java.util.Comparator;

public class DocumentSchemaComparator implements Comparator<DocumentSchema>
{
  private static final DocumentSchemaComparator _instance =
      new DocumentSchemaComparator();

  public static DocumentSchemaComparator getInstance()
  {
    return _instance;
  }

  private DocumentSchemaComparator()
  {
  }

  @Override
  public int compare(DocumentSchema o1, DocumentSchema o2)
  {
    String name1 = o1.getName();
    String name2 = o2.getName();
    int nameCompare = name1.compareTo(name2);

    if (nameCompare == 0)
    {
      int version1 = o1.getVersion();
      int version2 = o2.getVersion();

      // The difference gives the sign, e.g. versions 3 and 5 yield -2, ordering version 3 first.
      return version1 - version2;
    }

    return nameCompare;
  }
}
