// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the model classes of one cluster by {@link PropertyKey}.
 */
public interface HelixDataAccessor
{
  PropertyKey.Builder keyBuilder();

  /** the value wrapped in the key's model class, or null when absent */
  <T extends HelixProperty> T getProperty(PropertyKey key);

  /** writes the whole record (ephemeral for live instances and the leader) */
  <T extends HelixProperty> boolean setProperty(PropertyKey key, T value);

  /** merges the record's fields into the stored one (creating it when absent) */
  <T extends HelixProperty> boolean updateProperty(PropertyKey key, T value);

  boolean removeProperty(PropertyKey key);

  <T extends HelixProperty> List<T> getChildValues(PropertyKey key);

  /** keyed by id */
  <T extends HelixProperty> Map<String, T> getChildValuesMap(PropertyKey key);

  List<String> getChildNames(PropertyKey key);

  BaseDataAccessor<ZNRecord> getBaseDataAccessor();
}
