package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.util.Date;
import java.util.List;

/**
 * Response to a POST request (PostRequest or TxMultiPostRequest).
 *
 */
public class PostResponse implements EspressoClientResponse
{
  private final InternalResponse<Part> _response;

  public static PostResponse.Builder builder()
  {
    return new PostResponse.Builder();
  }

  public static PostResponse.Builder builder(InternalResponse<Part> response)
  {
    return new PostResponse.Builder(response);
  }

  private PostResponse(InternalResponse<Part> response)
  {
    _response = response;
  }

  @Override
  public List<Part> getParts()
  {
    return _response.getParts();
  }

  @Override
  public Part getPart(int index) {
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

  public static final class PartConverter implements InternalResponsePartConverter<Part>
  {
    @Override
    public Part convert(InternalResponsePart part)
    {
      return new Part(part);
    }
  }

  /** @deprecated - use {@link #getResponseStatus()} instead */
  @Deprecated
  public ResponseStatus getStatus()
  {
    return _response.getStatus();
  }

  /** {@inheritDoc} */
  @Override
  public ResponseStatus getResponseStatus()
  {
    return _response.getResponseStatus();
  }

  /**
   * Get the associated response metrics, if any
   * @return EspressoResponseMetrics if available, else null
   */
  @Override
  public EspressoResponseMetrics getResponseMetrics()
  {
    return _response.getResponseMetrics();
  }

  /** @deprecated - use {@link #getResponseMetrics()} instead  */
  @Deprecated
  public RequestProcessingStats getStats()
  {
    return _response.getStats();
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

  /**
   * @return Date the response was generated
   */
  @Override
  public Date getResponseDate()
  {
    return _response.getResponseDate();
  }

  @Override
  public String toString()
  {
    return _response.toString();
  }

  // PART

  public static final class Part implements EspressoClientResponsePart
  {
    InternalResponsePart _part;

    private Part(InternalResponsePart part)
    {
      _part = part;
    }

    @Override
    public String getEspressoErrorClass() {
      return _part.getEspressoErrorClass();
    }

    @Override
    public String getEspressoErrorMessage() {
      return _part.getEspressoErrorMessage();
    }

    @Override
    public ResponseStatus getResponseStatus() {
      return _part.getResponseStatus();
    }

    @Override
    public ContentLocation getContentLocation()
    {
      return _part.getContentLocation();
    }

    public ContentLocation getSchemaLocation()
    {
      return _part.getSchemaLocation();
    }

    public Date getLastModifiedDate()
    {
      return _part.getLastModifiedDate();
    }

    public String getEtag()
    {
      return _part.getEtag();
    }

    public ContentType getContentType()
    {
      return _part.getContentType();
    }

    public int getContentLength()
    {
      return _part.getContentLength();
    }

    public byte[] getContent()
    {
      return _part.getContent();
    }

    public String getContentAsString()
    {
      return _part.getContentAsString();
    }

    public boolean hasContent()
    {
      return _part.hasContent();
    }
  }

  public static class Builder
  {
    private final InternalResponse<Part> _response;

    private Builder()
    {
      _response = new InternalResponse<Part>("POST", new PartConverter());
    }

    private Builder(InternalResponse<Part> response)
    {
      _response = response;
    }

    /** @deprecated - use {@link #getResponseStatus()} instead */
    @Deprecated
    public ResponseStatus getStatus()
    {
      return _response.getStatus();
    }

    /** @deprecated - use {@link #setResponseStatus(ResponseStatus)} instead */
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

    /**
     * Set the results of the operation
     *
     * @param responseStatus
     *    Results of the operation
     * @return Builder for chaining
     */
    public Builder setResponseStatus(ResponseStatus responseStatus)
    {
      _response.setResponseStatus(responseStatus);
      return this;
    }

    /**
     * Get the associated response metrics, if any
     * @return EspressoResponseMetrics if available, else null
     */
    public EspressoResponseMetrics getResponseMetrics()
    {
      return _response.getResponseMetrics();
    }

    /**
     * Set the associated response metrics
     * @param responseMetrics EspressoResponseMetrics made available by the server
     * @return Builder for chaining
     */
    public Builder setResponseMetrics(EspressoResponseMetrics responseMetrics)
    {
      _response.setResponseMetrics(responseMetrics);
      return this;
    }

    /** @deprecated - use {@link #getResponseMetrics()} instead */
    @Deprecated
    public RequestProcessingStats getStats()
    {
      return _response.getStats();
    }

    /** @deprecated - use {@link #setResponseMetrics(EspressoResponseMetrics)} instead */
    @Deprecated
    public Builder setStats(RequestProcessingStats stats)
    {
      _response.setStats(stats);
      return this;
    }

    /**
     * @return Date the response was generated
     */
    public Date getResponseDate()
    {
      return _response.getResponseDate();
    }

    /**
     * Set the date the response was generated
     *
     * @param responseDate
     *    The date the response was generated
     * @return Builder for chaining
     */
    public Builder setResponseDate(Date responseDate)
    {
      _response.setResponseDate(responseDate);
      return this;
    }

    public PostResponse build()
    {
      return new PostResponse(new InternalResponse<Part>(_response));
    }
  }

  @Override
  public String getExpires()
  {
    return _response.getExpires();
  }
}
