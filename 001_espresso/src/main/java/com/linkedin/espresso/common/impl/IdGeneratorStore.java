/*
 * Gets and releases ids whose IdGenerator state is stored under a namespace in a PropertyStore.
 * Each call builds a DataUpdater and passes it to updatePropertyUntilSucceed. The updater changes
 * a copy of the current IdGenerator and records the outcome in its own field, which the caller
 * reads after the update returns.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreException;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

/**
 * Class maintains a view of IdGenerator data kept in zookeeper
 */
public class IdGeneratorStore
{
  private static Logger logger = Logger.getLogger(IdGeneratorStore.class);
  private final PropertyStore<IdGenerator> _store;

  private class IdGetUpdater implements DataUpdater<IdGenerator> {
    private int _id = IdGenerator.INVALID_ID;

    int getId()
    {
      return _id;
    }

    @Override
    public IdGenerator update(IdGenerator currentData)
    {
      // Works on a copy rather than currentData, and _id is overwritten on each call, so the id
      // from the last call is the one reported. An empty namespace starts a new generator, whose
      // first id is 0.
      IdGenerator update = (currentData == null ? new IdGenerator() : new IdGenerator(currentData));
      _id = update.generateId();
      return update;
    }
  }

  private class IdReleaseUpdater implements DataUpdater<IdGenerator> {
    int _id = IdGenerator.INVALID_ID;

    public IdReleaseUpdater(int id)
    {
      _id = id;
    }

    public int getId() {return _id;}

    @Override
    public IdGenerator update(IdGenerator currentData)
    {
      IdGenerator update = null;
      // When nothing is stored yet, null is returned and _id keeps the requested id, so releaseId
      // does not throw.
      if (currentData != null)
      {
        update = new IdGenerator(currentData);
        try
        {
          update.releaseId(_id);
        } catch (IdGeneratorException e)
        {
          // Invalidate the id.
          _id = IdGenerator.INVALID_ID;

        }
      }
      return update;
    }
  }

  public IdGeneratorStore(PropertyStore<IdGenerator> store)
  {
    _store = store;
  }

  public int getId(String namespace) throws PropertyStoreException
  {
    IdGetUpdater updater = new IdGetUpdater();
    _store.updatePropertyUntilSucceed(namespace, updater);
    return updater.getId();
  }

  public void releaseId(String namespace, int id) throws IdGeneratorException, PropertyStoreException
  {
    IdReleaseUpdater updater = new IdReleaseUpdater(id);
    _store.updatePropertyUntilSucceed(namespace, updater);
    if (updater.getId() == IdGenerator.INVALID_ID)
    {
      throw new IdGeneratorException("release an invalid id: " + id);
    }
  }
}
