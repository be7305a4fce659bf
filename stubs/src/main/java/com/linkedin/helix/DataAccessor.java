// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.List;

/**
 * The older accessor: records of one cluster by property type and keys (see {@link PropertyPathConfig}).
 */
public interface DataAccessor
{
  boolean setProperty(PropertyType type, ZNRecord value, String... keys);

  boolean updateProperty(PropertyType type, ZNRecord value, String... keys);

  /** null when absent */
  ZNRecord getProperty(PropertyType type, String... keys);

  boolean removeProperty(PropertyType type, String... keys);

  List<String> getChildNames(PropertyType type, String... keys);

  List<ZNRecord> getChildValues(PropertyType type, String... keys);
}
