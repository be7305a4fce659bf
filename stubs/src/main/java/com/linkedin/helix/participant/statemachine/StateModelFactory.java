/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant.statemachine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes and keeps one state model per partition (keyed by partition name, e.g. "db_3").
 */
public abstract class StateModelFactory<T extends StateModel>
{
  private final Map<String, T> _stateModelMap = new ConcurrentHashMap<String, T>();

  public abstract T createNewStateModel(String partitionName);

  /**
   * @return the model of the partition, or null when this participant has none
   */
  public T getStateModel(String partitionName)
  {
    return _stateModelMap.get(partitionName);
  }

  public Map<String, T> getStateModelMap()
  {
    return _stateModelMap;
  }

  public void addStateModel(String partitionName, T stateModel)
  {
    _stateModelMap.put(partitionName, stateModel);
  }

  public void removeStateModel(String partitionName)
  {
    _stateModelMap.remove(partitionName);
  }
}
