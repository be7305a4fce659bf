/*
 * Gives a read-only view of the result of a delete operation. DeleteResponse holds one
 * InternalResponse typed to its own Part class and forwards every accessor to it, including
 * toString and getExpires. Part wraps a single InternalResponsePart the same way. The constructor
 * is private, so the nested Builder is the only route to an instance. That builder either starts a
 * fresh InternalResponse tagged "DELETE" with a PartConverter, or wraps one the caller supplies,
 * and build() gives the new DeleteResponse a separate InternalResponse instance constructed from
 * the builder's one.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.util.Date;
import java.util.List;

public class DeleteResponse implements EspressoClientResponse
{
  /**
   * This is the only state of the response; every public method reads through it, and the class
   * adds no caching or checks of its own.
   */
  private final InternalResponse<Part> _response;

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Wraps the given InternalResponse without creating a new one, so the builder's setters change
   * the caller's object until build() is called. This is the entry point when parts, error, poll,
   * request-id or expiry values already sit on an InternalResponse, since Builder has no setters
   * for them.
   */
  public static Builder builder(InternalResponse<Part> response)
  {
    return new Builder(response);
  }


  /**
   * Private, so Builder.build() is the only way to create a DeleteResponse.
   */
  private DeleteResponse(InternalResponse<Part> response)
  {
    _response = response;
  }

  @Override
  public List<Part> getParts()
  {
    return _response.getParts();
  }

  @Override
  public Part getPart(int index)
  {
    return _response.getPart(index);
  }

  @Override
  public Part getPart(ContentLocation contentLocation)
  {
    return _response.getPart(contentLocation);
  }

  @Override
  public int getPartCount()
  {
    return _response.getPartCount();
  }

  @Override
  public String getEspressoErrorClass()
  {
    return _response.getEspressoErrorClass();
  }

  @Override
  public String getEspressoErrorMessage()
  {
    return _response.getEspressoErrorMessage();
  }

  @Override
  public String getEspressoPollStatus()
  {
    return _response.getEspressoPollStatus();
  }

  @Override
  public String getEspressoPollToken()
  {
    return _response.getEspressoPollToken();
  }

  @Override
  public String getEspressoRequestId()
  {
    return _response.getEspressoRequestId();
  }

  @Override
  public String toString()
  {
    return _response.toString();
  }

  /**
   * Supplies the conversion from a generic InternalResponsePart to this class's Part, and is the
   * only code here that calls Part's private constructor.
   */
  public static final class PartConverter implements InternalResponsePartConverter<Part>
  {
    @Override
    public Part convert(InternalResponsePart part)
    {
      return new Part(part);
    }
  }

  /**
   * @deprecated (may be removed in future)
   */
  @Deprecated
  public ResponseStatus getStatus()
  {
    return _response.getStatus();
  }

  @Override
  public ResponseStatus getResponseStatus()
  {
    return _response.getResponseStatus();
  }

  @Override
  public EspressoResponseMetrics getResponseMetrics()
  {
    return _response.getResponseMetrics();
  }

  @Deprecated
  /**
   * @deprecated (may be removed in future)
   */
  public RequestProcessingStats getStats()
  {
    return _response.getStats();
  }

  @Override
  public Date getResponseDate()
  {
    return _response.getResponseDate();
  }

  /**
   * Exposes only status, error class and message, and content location; unlike GetResponse.Part it
   * has no content, etag or date accessors.
   */
  public static final class Part implements EspressoClientResponsePart
  {
    InternalResponsePart _part;

    private Part(InternalResponsePart part)
    {
      _part = part;
    }

    @Override
    public ResponseStatus getResponseStatus()
    {
      return _part.getResponseStatus();
    }

    @Override
    public String getEspressoErrorClass()
    {
      return _part.getEspressoErrorClass();
    }

    @Override
    public String getEspressoErrorMessage()
    {
      return _part.getEspressoErrorMessage();
    }

    @Override
    public ContentLocation getContentLocation()
    {
      return _part.getContentLocation();
    }
  }

  /**
   * Offers setters only for status, metrics, stats and response date, each returning this for
   * chaining; every other value comes from whatever InternalResponse the builder wraps.
   */
  public static class Builder
  {
    private final InternalResponse<Part> _response;

    private Builder()
    {
      // The "DELETE" tag and the PartConverter are fixed here, so every response started through
      // builder() gets these two values.
      _response = new InternalResponse<Part>("DELETE", new PartConverter());
    }

    private Builder(InternalResponse<Part> response)
    {
      _response = response;
    }

    /**
     * @deprecated (may be removed in future)
     */
    @Deprecated
    public ResponseStatus getStatus()
    {
      return _response.getStatus();
    }

    @Deprecated
    public Builder setStatus(ResponseStatus status)
    {
      _response.setStatus(status);
      return this;
    }

    public ResponseStatus getResponseStatus()
    {
      return _response.getResponseStatus();
    }

    public Builder setResponseStatus(ResponseStatus responseStatus)
    {
      _response.setResponseStatus(responseStatus);
      return this;
    }

    public EspressoResponseMetrics getResponseMetrics()
    {
      return _response.getResponseMetrics();
    }

    public Builder setResponseMetrics(EspressoResponseMetrics responseMetrics)
    {
      _response.setResponseMetrics(responseMetrics);
      return this;
    }

    /**
     * @deprecated (may be removed in future)
     */
    @Deprecated
    public RequestProcessingStats getStats()
    {
      return _response.getStats();
    }

    @Deprecated
    public Builder setStats(RequestProcessingStats stats)
    {
      _response.setStats(stats);
      return this;
    }

    public Date getResponseDate()
    {
      return _response.getResponseDate();
    }

    public Builder setResponseDate(Date responseDate)
    {
      _response.setResponseDate(responseDate);
      return this;
    }

    public DeleteResponse build()
    {
      // Because a new InternalResponse instance is built, later setter calls on this builder act
      // on the builder's own object rather than on the one inside the returned DeleteResponse, and
      // build() can be called again to produce another response.
      return new DeleteResponse(new InternalResponse<Part>(_response));
    }
  }

  @Override
  public String getExpires() {
    return _response.getExpires();
  }}
