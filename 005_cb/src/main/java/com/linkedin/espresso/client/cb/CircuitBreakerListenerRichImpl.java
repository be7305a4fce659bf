/*
 * Keeps a local CircuitBreaker and a shared tripped flag in a Helix property store in step in both
 * directions. When useZk is true, the constructor builds the store, then seeds the flag or reads
 * it, and only after that registers itself as the breaker's listener and as a subscriber to the
 * flag's path. Local trips and resets overwrite the stored record. Create and change notifications
 * from the store reread the record and trip or reset the breaker only when the two disagree. With
 * useZk false no store is created and nothing is registered, and shutdown stops the store only
 * when one exists.
 */
package com.linkedin.espresso.client.cb;

import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.HelixPropertyListener;
import com.linkedin.helix.store.HelixPropertyStore;

import org.I0Itec.zkclient.exception.ZkException;
import org.apache.log4j.Logger;
import org.xeril.util.Shutdownable;
import org.xeril.util.TimeOutException;

/**
 * Rich implementation of the CircuitBreakerListener.
 * When useZk is true, the tripped state of the given CircuitBreaker is kept in sync with a
 * "trip" field stored in a Helix property store: local trips and resets are written to the
 * store, and changes in the store trip or reset the local breaker.
 * When useZk is false, no property store is used.
 */
public class CircuitBreakerListenerRichImpl implements CircuitBreakerListener, HelixPropertyListener, Shutdownable
{
  private final CircuitBreaker _circuitBreaker;
  /**
   * Null exactly when useZk is false, which shutdown checks before stopping it.
   */
  private final HelixPropertyStore<ZNRecord>  _propertyStore;
  private static final Logger _log = Logger.getLogger(CircuitBreakerListenerRichImpl.class);

  public CircuitBreakerListenerRichImpl(Config config) throws InvalidConfigException
  {
    this(config.getCircuitBreaker(), config.getZkAddress(), config.getClusterName(), config.getGroupName(), config.isUseZk());
  }

  public CircuitBreakerListenerRichImpl(CircuitBreaker circuitBreaker, String zkAddress,
                                        String clusterName, String groupName, boolean useZk) throws InvalidConfigException
  {
    _circuitBreaker = circuitBreaker;
    if(useZk)
    {
      // Blank values, including whitespace-only ones, are rejected before any connection to the
      // store is attempted.
      if (zkAddress.trim().equals("") || clusterName.trim().equals("") || groupName.trim().equals(""))
      {
        throw new InvalidConfigException("CircuitBreakerListenerRIchImpl requires a value for zkAddress, clusterName and groupName when useZk = true.");
      }
      try
      {
        // A ZkException raised while building, seeding or subscribing is rethrown as
        // InvalidConfigException, so callers see one exception type for a bad setup.
        _propertyStore =
        CircuitBreakerHelixPropertyStoreHelper.getPropertyStore(zkAddress, clusterName, groupName);
        // The sync with the store runs before addListener, so any trip it makes happens before
        // this instance is the breaker's listener.
        addBreakerTripProperty();
        _circuitBreaker.addListener(this);
        // Subscribing last means notifications begin only after the record has been created or
        // read.
        _propertyStore.subscribe(CircuitBreakerHelixPropertyStoreHelper.CB_PROPERTY, this);
        _log.info(String.format("Created a new CircuitBreakerRichImpl. _circuitBreaker = %s; _zkAddress = %s; " +
            "_clusterName = %s; _groupName = %s; _useZk = %b", circuitBreaker, zkAddress, clusterName, groupName, useZk));
      }
      catch (ZkException e)
      {
        throw new InvalidConfigException("Unable to create helix property store", e);
      }
    }
    else
    {
      _propertyStore = null;
      _log.info("useZk = false. Not using CircuitBreakerRichImpl as a result.");
    }
  }

  /**
   * Seeds the store from the local state when no record exists, and otherwise adopts a stored true
   * by tripping. A stored false does not reset a breaker that is already tripped locally.
   */
  private void addBreakerTripProperty()
  {
    ZNRecord existingZnRecord = _propertyStore.get(CircuitBreakerHelixPropertyStoreHelper.CB_PROPERTY, null, 0);
    if (null == existingZnRecord)
    {
      ZNRecord znRecord = CircuitBreakerHelixPropertyStoreHelper.createTrippedRecord(_circuitBreaker.isTripped());
      _propertyStore.set(CircuitBreakerHelixPropertyStoreHelper.CB_PROPERTY, znRecord, AccessOption.PERSISTENT);
      _log.info(String.format("Adding circuit breaker tripped property to helix property store and " +
          "setting it to %b because no such property exists.", _circuitBreaker.isTripped()));
    }
    else
    {
      if (getTrippedValueFromRecord(existingZnRecord))
      {
        _circuitBreaker.trip();
        _log.info("Tripping circuit breaker because tripped property is true in helix manager.");
      }
    }
  }

  @Override
  public void breakerTripped()
  {
    ZNRecord znRecord = CircuitBreakerHelixPropertyStoreHelper.createTrippedRecord(true);
    // The record id is CB_PROPERTY, so this writes the same path that the constructor seeds and
    // subscribes to.
    _propertyStore.set(znRecord.getId(), znRecord, AccessOption.PERSISTENT);
  }

  @Override
  public void breakerReset()
  {
    ZNRecord znRecord = CircuitBreakerHelixPropertyStoreHelper.createTrippedRecord(false);
    _propertyStore.set(znRecord.getId(), znRecord, AccessOption.PERSISTENT);
  }

  @Override
  public void requestFailed(EspressoClientRequest request, EspressoClientResponse response)
  {
    //No-op
  }

  @Override
  public void requestFailed(EspressoClientRequest request, Throwable throwable)
  {
    //No-op
  }

  @Override
  public void onDataChange(String path)
  {
    updateHelixPropertyStore(path);
  }

  @Override
  public void onDataCreate(String path)
  {
    // Still syncs from the new record even though its creation is unexpected.
    _log.warn(String.format("ZNRecord with id %s should not be created when EspressoClients are already registered to it.", path));
    updateHelixPropertyStore(path);
  }

  @Override
  public void onDataDelete(String path)
  {
    // Only logs, and the local breaker keeps its current state.
    _log.error(String.format("ZNRecord with id %s cannot be deleted from HelixPropertyStore as long as " +
        "EspressoClients are registered to it.", path));
  }

  /**
   * Rereads the record and acts only when it differs from the local state. That check also ends
   * the round trip in which a local trip writes true, the store reports the change, and the reread
   * finds the breaker already tripped. Example: stored false with the breaker tripped locally
   * gives a reset, and stored true with it untripped gives a trip.
   */
  private void updateHelixPropertyStore(String path)
  {
    ZNRecord znRec = _propertyStore.get(path, null, 0);
    boolean circuitTripped = getTrippedValueFromRecord(znRec);
    if(circuitTripped != _circuitBreaker.isTripped())
    {
      if(_circuitBreaker.isTripped())
      {
        _circuitBreaker.reset();
        _log.info("Resetting circuit breaker because of notification received from helix manager.");
      }
      else
      {
        _circuitBreaker.trip();
        _log.info("Tripping circuit breaker because of notification received from helix manager.");
      }
    }
  }

  private boolean getTrippedValueFromRecord(ZNRecord znRec)
  {
    // Boolean.parseBoolean yields true only for "true", ignoring case, so a missing field or any
    // other text reads as not tripped.
    return Boolean.parseBoolean(znRec.getSimpleField(CircuitBreakerHelixPropertyStoreHelper.CB_FIELD));
  }

  @Override
  public void shutdown()
  {
    // The store is null when the instance was built with useZk false.
    if (_propertyStore != null)
    {
      _propertyStore.stop();
    }
  }

  @Override
  public void waitForShutdown() throws InterruptedException, IllegalStateException
  {
    //Do nothing
  }

  @Override
  public void waitForShutdown(long timeout) throws InterruptedException, IllegalStateException, TimeOutException
  {
    //Do nothing
  }

  /**
   * Mutable holder for the constructor's arguments. With useZk false only the circuit breaker is
   * used, so the other fields may stay unset.
   */
  public static class Config
  {
    private CircuitBreaker _circuitBreaker;
    private String _zkAddress;
    private String _clusterName;
    private String _groupName;
    private boolean _useZk;

    public CircuitBreaker getCircuitBreaker()
    {
      return _circuitBreaker;
    }

    public void setCircuitBreaker(CircuitBreaker circuitBreaker)
    {
      this._circuitBreaker = circuitBreaker;
    }

    public String getZkAddress()
    {
      return _zkAddress;
    }

    public void setZkAddress(String zkAddress)
    {
      this._zkAddress = zkAddress;
    }

    public String getClusterName()
    {
      return _clusterName;
    }

    public void setClusterName(String clusterName)
    {
      this._clusterName = clusterName;
    }

    public String getGroupName()
    {
      return _groupName;
    }

    public void setGroupName(String groupName)
    {
      this._groupName = groupName;
    }

    public boolean isUseZk()
    {
      return _useZk;
    }

    public void setUseZk(boolean useZk)
    {
      this._useZk = useZk;
    }
  }
}
