/*
 * Orders table schemas by name, then by ascending version when names are equal. The constructor is
 * private, so callers use the single shared instance from getInstance.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.TableSchema;

import java.util.Comparator;

public class TableSchemaComparator implements Comparator<TableSchema>
{
  private static final TableSchemaComparator _instance = new TableSchemaComparator();
  public static TableSchemaComparator getInstance()
  {
    return _instance;
  }
  private TableSchemaComparator()
  {
    //singleton
  }

  @Override
  public int compare(TableSchema o1, TableSchema o2)
  {
    String name1 = o1.getName();
    String name2 = o2.getName();
    
    int nameCompare = name1.compareTo(name2);
    
    if (nameCompare == 0)
    {
      int version1 = o1.getVersion();
      int version2 = o2.getVersion();
      
      // Difference of the versions: for example, versions 2 and 5 give -3, which places version 2
      // first.
      return version1 - version2;
    }
    
    return nameCompare;
  }

}
