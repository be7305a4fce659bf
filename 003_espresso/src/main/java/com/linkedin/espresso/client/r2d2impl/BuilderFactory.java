package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.espresso.pub.operations.InternalResponse;
import com.linkedin.espresso.pub.operations.InternalResponsePartConverter;

/**
 * T is the response type that build returns. P is the part type shared by getPartConverter's
 * converter and the InternalResponse passed to build.
 */
public interface BuilderFactory<T extends EspressoClientResponse, P>
{
  /**
   * Factory method to get the Part converter required by this EspressoClientResponse Builder.
   * 
   * @return Concrete {@code InternalResponsePartConverter<P>}
   */
  public abstract InternalResponsePartConverter<P> getPartConverter();

  /**
   * Builder method to create a EspressoClientResponse.
   * 
   * @param result
   *          InternalResponse with callback results
   * @return Built EspressoClientResponse
   */
  public abstract T build(InternalResponse<P> result);

}
