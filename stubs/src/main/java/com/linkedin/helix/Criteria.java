/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

/**
 * Selects the recipients of a message: instances of a type, optionally narrowed to those holding a
 * partition of a resource in a given state (as the external view, or the ideal states, says).
 * "%" or "*" (or an unset field) matches anything. A Jackson bean: it travels as JSON inside
 * scheduler messages.
 */
public class Criteria
{
  public enum DataSource
  {
    IDEALSTATES,
    EXTERNALVIEW
  }

  private InstanceType _recipientInstanceType;
  private boolean _sessionSpecific;
  private boolean _selfExcluded;
  private String _instanceName = "";
  private String _resource = "";
  private String _partition = "";
  private String _partitionState = "";
  private DataSource _dataSource = DataSource.EXTERNALVIEW;

  public InstanceType getRecipientInstanceType()
  {
    return _recipientInstanceType;
  }

  public void setRecipientInstanceType(InstanceType recipientInstanceType)
  {
    _recipientInstanceType = recipientInstanceType;
  }

  public boolean isSessionSpecific()
  {
    return _sessionSpecific;
  }

  public void setSessionSpecific(boolean sessionSpecific)
  {
    _sessionSpecific = sessionSpecific;
  }

  public boolean isSelfExcluded()
  {
    return _selfExcluded;
  }

  public void setSelfExcluded(boolean selfExcluded)
  {
    _selfExcluded = selfExcluded;
  }

  public String getInstanceName()
  {
    return _instanceName;
  }

  public void setInstanceName(String instanceName)
  {
    _instanceName = instanceName;
  }

  public String getResource()
  {
    return _resource;
  }

  public void setResource(String resource)
  {
    _resource = resource;
  }

  public String getPartition()
  {
    return _partition;
  }

  public void setPartition(String partition)
  {
    _partition = partition;
  }

  public String getPartitionState()
  {
    return _partitionState;
  }

  public void setPartitionState(String partitionState)
  {
    _partitionState = partitionState;
  }

  public DataSource getDataSource()
  {
    return _dataSource;
  }

  public void setDataSource(DataSource dataSource)
  {
    _dataSource = dataSource;
  }

  @Override
  public String toString()
  {
    return "instanceName=" + _instanceName + " resource=" + _resource + " partition=" + _partition
        + " partitionState=" + _partitionState + " recipient=" + _recipientInstanceType + " source=" + _dataSource;
  }
}
