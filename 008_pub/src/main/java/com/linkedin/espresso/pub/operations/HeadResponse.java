package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Response to a HEAD request. It exposes headers and status only and never exposes document parts:
 * getPartCount is 0, getParts is empty, and both part lookups throw.
 */
public class HeadResponse implements EspressoClientResponse {

  private final InternalResponse<?> _response;

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(InternalResponse<?> response) {
    return new Builder(response);
  }

  private HeadResponse(InternalResponse<?> response) {
    _response = response;
  }

  /**
   * Get the generic status of the response. Returns a code and message.
   *
   * @return The postprocessed status.
   */
  @Deprecated
  public ResponseStatus getStatus() {
    return _response.getStatus();
  }

  /**
   * Get the generic status of the response. Returns a code and message.
   *
   * @return The postprocessed status.
   */
  public ResponseStatus getResponseStatus() {
    return _response.getResponseStatus();
  }

  /**
   * Get the metrics related to request processing.
   *
   * @return The request processing metrics.
   */
  public EspressoResponseMetrics getResponseMetrics() {
    return _response.getResponseMetrics();
  }

  /**
   * Get the statistics related to request processing.
   *
   * @return The request processing statistics.
   */
  @Deprecated
  public RequestProcessingStats getStats() {
    return _response.getStats();
  }

  /**
   * Get the date of response generation.
   */
  public Date getResponseDate() {
    return _response.getResponseDate();
  }

  /**
   * @return The length of the message body.
   */
  public int getResponseContentLength() {
    return _response.getResponseContentLength();
  }

  /**
   * @return the number of response parts (documents) representing a response
   */
  public int getPartCount() {
    // Always 0, whatever the wrapped response holds.
    return 0;
  }

  /**
   * @param index
   *          the zero-based index of the part
   * @return the document part
   */
  public EspressoClientResponsePart getPart(int index) {
    // Throws for every index, including 0, rather than returning null.
    throw new NotImplementedException();
  }

  /**
   * @param contentLocation
   *          the location of the content relative to the current document
   * @return the document part
   */
  public EspressoClientResponsePart getPart(ContentLocation contentLocation) {
    throw new NotImplementedException();
  }

  /**
   * @return the document parts
   */
  public List<? extends EspressoClientResponsePart> getParts() {
    // A new empty list on every call.
    return new ArrayList<EspressoClientResponsePart>();
  }

  /**
   * Get the total number of hits for the resource.
   *
   * @return the total number of hits.
   */
  public Integer getTotalHits() {
    return _response.getTotalHits();
  }

  /**
   * @return the value of the Expires header
   */
  public String getExpires() {
    return _response.getExpires();
  }

  /**
   * @return the Espresso error class returned by the response
   */
  public String getEspressoErrorClass() {
    return _response.getEspressoErrorClass();
  }

  /**
   * @return the Espresso error message returned by the response
   */
  public String getEspressoErrorMessage() {
    return _response.getEspressoErrorMessage();
  }

  /**
   * @return the Espresso poll status returned in the response
   */
  public String getEspressoPollStatus() {
    return _response.getEspressoPollStatus();
  }

  /**
   * @return the Espresso poll token returned in the response
   */
  public String getEspressoPollToken() {
    return _response.getEspressoPollToken();
  }

  /**
   * @return the Espresso request id returned in the response
   */
  public String getEspressoRequestId() {
    return _response.getEspressoRequestId();
  }

  @Override
  public String toString() {
    return _response.toString();
  }

  public static class Builder {
    private InternalResponse _response;

    private Builder() {
      super();
      // The converter is null. HeadResponse never converts parts, so none is needed.
      _response = new InternalResponse<Object>("HEAD", null);
    }

    private Builder(InternalResponse<?> response) {
      super();
      // Wraps the given response directly, so the builder's setters change that caller-owned
      // object.
      _response = response;
    }

    // method is unique to the builder. not part of the specification
    public void setInternalResponse(InternalResponse<?> response) {
      // Replaces the response the builder writes to. Later setters and build() use the new one.
      _response = response;
    }

    @Deprecated
    public ResponseStatus getStatus() {
      return _response.getStatus();
    }

    @Deprecated
    public Builder setStatus(ResponseStatus status) {
      _response.setStatus(status);
      return this;
    }

    public ResponseStatus getResponseStatus() {
      return _response.getResponseStatus();
    }

    public Builder setResponseStatus(ResponseStatus responseStatus) {
      _response.setResponseStatus(responseStatus);
      return this;
    }

    public EspressoResponseMetrics getResponseMetrics() {
      return _response.getResponseMetrics();
    }

    public Builder setResponseMetrics(EspressoResponseMetrics responseMetrics) {
      _response.setResponseMetrics(responseMetrics);
      return this;
    }

    @Deprecated
    public RequestProcessingStats getStats() {
      return _response.getStats();
    }

    @Deprecated
    public Builder setStats(RequestProcessingStats stats) {
      _response.setStats(stats);
      return this;
    }

    public Date getResponseDate() {
      return _response.getResponseDate();
    }

    public Builder setResponseDate(Date responseDate) {
      _response.setResponseDate(responseDate);
      return this;
    }

    public Integer getTotalHits() {
      return _response.getTotalHits();
    }

    public Builder setTotalHits(Integer totalHits) {
      _response.setTotalHits(totalHits);
      return this;
    }

    public HeadResponse build() {
      // Copies the builder's response, so later builder calls do not alter the built result. The
      // copy carries headers, parts, status and method. Metrics, date and total hits come back
      // from the copied headers through the lazy getters.
      return new HeadResponse(new InternalResponse<Object>(_response));
    }
  }

}
