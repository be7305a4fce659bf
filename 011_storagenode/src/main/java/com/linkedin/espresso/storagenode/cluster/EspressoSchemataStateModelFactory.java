/*
 * Helix state model factory that logs each partition key it is asked about and returns a new
 * EspressoSchemataStateModel on every call, without passing the key to the model.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.participant.statemachine.StateModelFactory;

import org.apache.log4j.Logger;

/**
 * Instantiates the EspressoSchemataStateModel
 */
/*state model factory*/
public class EspressoSchemataStateModelFactory extends StateModelFactory<EspressoSchemataStateModel>
{
  private static Logger LOG = Logger.getLogger(EspressoSchemataStateModelFactory.class);

  @Override
  public EspressoSchemataStateModel createNewStateModel(String partitionKey)
  {
    LOG.info("EspressoSchemataStateModel.createNewStateModel(): "+ partitionKey);

    EspressoSchemataStateModel model = new EspressoSchemataStateModel();

    return model;
  }
}
