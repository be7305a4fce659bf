/*
 * Holds a partition number and a role, both as strings. It can be built from, and printed as, the
 * relay's "p{partition}_{role}" form, and it is sortable and usable as a hash key.
 */
package com.linkedin.espresso.tools.cluster;

/**
 * A partition (its number) and the role (MASTER, SLAVE, ERROR...) a node has for it.
 */
public class PartitionRoleEntry implements Comparable<PartitionRoleEntry>
{
  private String _partition;
  private String _role;

  public PartitionRoleEntry()
  {
  }

  public PartitionRoleEntry(String partition, String role)
  {
    _partition = partition;
    _role = role;
  }

  /**
   * @param partitionRole a partition and role as the relay cluster names them, "p{partition}_{role}"
   *                      (e.g. "p3_MASTER"); the form {@link #toString()} gives
   */
  public PartitionRoleEntry(String partitionRole)
  {
    // Splits on every underscore and reads only the first two pieces. For example, "p3_MASTER"
    // gives ["p3", "MASTER"].
    String[] toks = partitionRole.split("_");
    // Drops the first character without checking it; "p3" gives "3".
    _partition = toks[0].substring(1);
    _role = toks[1];
  }

  public PartitionRoleEntry(PartitionRoleEntry entry)
  {
    this(entry.getPartition(), entry.getRole());
  }

  public String getPartition()
  {
    return _partition;
  }

  public void setPartition(String partition)
  {
    _partition = partition;
  }

  public String getRole()
  {
    return _role;
  }

  public void setRole(String role)
  {
    _role = role;
  }

  @Override
  public int compareTo(PartitionRoleEntry o)
  {
    // Partitions compare as text, so "10" sorts before "9"; ties are broken by role.
    int c = _partition.compareTo(o._partition);
    return (c != 0) ? c : _role.compareTo(o._role);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_partition == null) ? 0 : _partition.hashCode());
    result = prime * result + ((_role == null) ? 0 : _role.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof PartitionRoleEntry))
      return false;
    PartitionRoleEntry other = (PartitionRoleEntry) obj;
    return (_partition == null ? other._partition == null : _partition.equals(other._partition))
        && (_role == null ? other._role == null : _role.equals(other._role));
  }

  @Override
  public String toString()
  {
    // Inverse of the one-string constructor: ("3", "MASTER") prints as "p3_MASTER".
    return "p" + _partition + "_" + _role;
  }
}
