package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.util.Date;
import java.util.List;

/**
 * Common read view over all operation responses. Implementations narrow the part type through
 * covariant overrides, for example DeleteResponse returning its own Part.
 */
public interface EspressoClientResponse
{
  public ResponseStatus getResponseStatus();

  public Date getResponseDate();

  public int getPartCount();
  /**
   * Positional lookup, to be read against getPartCount().
   */
  public EspressoClientResponsePart getPart(int index);
  /**
   * Lookup by the location a part reports through getContentLocation().
   */
  public EspressoClientResponsePart getPart(ContentLocation contentLocation);
  /**
   * The wildcard lets implementations return a list of their own concrete part type.
   */
  public List<? extends EspressoClientResponsePart> getParts();

  /**
   * Returns the error class, or null if the response was not an error.
   */
  public String getEspressoErrorClass();

  /**
   * Returns the espresso message header value, or null if the response was not an error.
   */
  public String getEspressoErrorMessage();

  public String getEspressoPollStatus();

  public String getEspressoPollToken();

  public String getEspressoRequestId();

  public String getExpires();

  public EspressoResponseMetrics getResponseMetrics();
}
