/*
 * Holds one response's headers and raw parts, and turns parts into the caller's type T through a
 * converter only when they are read. Metrics, date, total hits and stats are kept both as cached
 * fields and as header entries: each setter writes both, and each getter fills its field from the
 * header while the field is null. The header map is therefore the lasting form of that data, and
 * the copy constructor depends on this. Methods that touch these cached fields are synchronized on
 * the instance.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalResponse<T> {

  private final Map<String, String> _headers;
  private final List<InternalResponsePart> _parts;
  /**
   * Used by getParts and both getPart overloads; a null converter only fails once a part is
   * actually converted, so a response with no parts can still return an empty list.
   */
  private final InternalResponsePartConverter<T> _converter;

  private ResponseStatus _responseStatus;
  private EspressoResponseMetrics _responseMetrics;
  private Date _responseDate;
  private Integer _totalHits;
  private String _method;
  private String _expires;
  @Deprecated
  private RequestProcessingStats _stats;

  /**
   * Starts with its own empty header map and part list; setMethod rejects anything outside the
   * five accepted methods, so e.g. "PATCH" makes construction throw IllegalArgumentException.
   */
  public InternalResponse(String method, InternalResponsePartConverter<T> converter) {
    super();
    _headers = new HashMap<String, String>();
    _parts = new ArrayList<InternalResponsePart>();
    _converter = converter;
    setMethod(method);
  }

  /**
   * Copies the header map and part list into new collections, so headers or parts added to either
   * object later do not show up in the other, while the part objects themselves are shared.
   * Metrics, date, total hits, expires and stats fields are not copied; their getters rebuild them
   * from the copied headers.
   */
  public InternalResponse(InternalResponse<T> response) {
    super();
    _headers = new HashMap<String, String>(response._headers);
    _parts = new ArrayList<InternalResponsePart>(response._parts);
    _converter = response._converter;
    _responseStatus = response._responseStatus;
    _method = response._method;
  }

  public InternalResponse(String method, Map<String, String> headers,
      InternalResponsePartConverter<T> converter) {
    super();
    // Holds the caller's map itself rather than a copy, so the setters here write their headers
    // into that same map.
    _headers = headers;
    _parts = new ArrayList<InternalResponsePart>();
    _converter = converter;
    setMethod(method);
  }

  public void setResponseStatus(ResponseStatus responseStatus) {
    _responseStatus = responseStatus;
  }

  @Deprecated
  public void setStatus(ResponseStatus status) {
    _responseStatus = status;
  }

  public ResponseStatus getResponseStatus() {
    return _responseStatus;
  }

  @Deprecated
  public ResponseStatus getStatus() {
    return _responseStatus;
  }

  /**
   * Stores the metrics and writes its toString form into the X-ESPRESSO-Response-metrics header; a
   * null argument throws NullPointerException at toString.
   */
  public synchronized void setResponseMetrics(EspressoResponseMetrics responseMetrics) {
    _responseMetrics = responseMetrics;
    ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Response-metrics", responseMetrics.toString());
  }

  public synchronized void setResponseDate(Date responseDate) {
    _responseDate = responseDate;
    ClientHeaderUtil.setParameter(_headers, "Date", responseDate);
  }

  public synchronized void setTotalHits(Integer totalHits) {
    _totalHits = totalHits;
    ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Total-Hits", totalHits);
  }

  @Deprecated
  public synchronized void setStats(RequestProcessingStats stats) {
    _stats = stats;
    ClientHeaderUtil.setParameter(_headers, "X-ESPRESSO-Stats", stats.toString());
  }

  public synchronized EspressoResponseMetrics getResponseMetrics() {
    // Parses the header as JSON only while nothing is cached; if the header is absent or parsing
    // throws IOException the result stays null and the next call tries again.
    if (_responseMetrics == null) {
      try {
        final String json = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Response-metrics");
        if (json != null) {
          _responseMetrics = EspressoResponseMetrics.fromJson(json);
        }
      } catch (final IOException ex) {
      }
    }
    return _responseMetrics;
  }

  @Deprecated
  public synchronized RequestProcessingStats getStats() {
    if (_stats == null) {
      try {
        final String json = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Stats");
        if (json != null) {
          _stats = RequestProcessingStats.parse(json);
        }
      } catch (final IOException ex) {
      }
    }
    return _stats;
  }

  public synchronized Date getResponseDate() {
    // While the field is null, each call consults the Date header again; the first non-null
    // reading is kept.
    if (_responseDate == null) {
      _responseDate = ClientHeaderUtil.readParameterDate(_headers, "Date");
    }
    return _responseDate;
  }

  public synchronized int getResponseContentLength() {
    final Integer contentLength = ClientHeaderUtil.readParameterInteger(_headers, "Content-Length");
    // A null reading maps to 0; nothing is cached, so every call reads the header afresh.
    return contentLength == null ? 0 : contentLength.intValue();
  }

  public synchronized Integer getTotalHits() {
    if (_totalHits == null) {
      _totalHits = ClientHeaderUtil.readParameterInteger(_headers, "X-ESPRESSO-Total-Hits");
    }
    return _totalHits;
  }

  public synchronized String getExpires() {
    if (_expires == null) {
      _expires = ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Expires");
    }
    return _expires;
  }

  /**
   * @return the Espresso error class returned by the response
   */
  public String getEspressoErrorClass() {
    // Unlike the cached getters, these header readers are not synchronized and read the map on
    // every call.
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Error");
  }

  /**
   * @return the Espresso error message returned by the response
   */
  public String getEspressoErrorMessage() {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Error-Message");
  }

  /**
   * @return the Espresso poll status returned in the response
   */
  public String getEspressoPollStatus() {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Poll-Status");
  }

  /**
   * @return the Espresso poll token returned in the response
   */
  public String getEspressoPollToken() {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Poll-Token");
  }

  /**
   * @return the Espresso request id header from the response
   */
  public String getEspressoRequestId() {
    return ClientHeaderUtil.readParameterString(_headers, "X-ESPRESSO-Request-Id");
  }

  /**
   * @return the document parts
   */
  public List<T> getParts() {
    // Builds a fresh list sized to the part count, and conversion is redone on every call rather
    // than kept.
    final List<T> converted = new ArrayList<T>(_parts.size());
    for (final InternalResponsePart part : _parts) {
      converted.add(_converter.convert(part));
    }
    return converted;
  }

  public void addPart(InternalResponsePart part) {
    _parts.add(part);
  }

  /**
   * @param index
   *          the zero-based index of the part
   * @return the converted Espresso Response part
   */
  public T getPart(int index) {
    // List.get throws IndexOutOfBoundsException for an index outside 0 to size-1, e.g. index 0 on
    // a response with no parts.
    final InternalResponsePart part = _parts.get(index);
    return _converter.convert(part);
  }

  /**
   * @param contentLocation
   *          the relative location of the part
   * @return the document part
   */
  public T getPart(ContentLocation contentLocation) {
    // Returns the first part whose location equals the argument, or null when none matches; later
    // parts with the same location are never reached.
    for (final InternalResponsePart part : _parts) {
      if (part.getContentLocation().equals(contentLocation)) {
        return _converter.convert(part);
      }
    }
    return null;
  }

  /**
   * @return the number of response parts (documents) representing a response
   */
  public int getPartCount() {
    return _parts != null ? _parts.size() : 0;
  }

  public String getMethod() {
    return _method;
  }

  public void setMethod(String method) {
    // Exact, case-sensitive match: "head" is rejected, and null is too, giving the message
    // "Invalid method (null)".
    if (!"GET".equals(method) && !"PUT".equals(method) && !"POST".equals(method)
        && !"DELETE".equals(method) && !"HEAD".equals(method)) {
      throw new IllegalArgumentException("Invalid method (" + method + ")");
    }
    _method = method;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(_method + " response:");
    // Adds the status code and the status's own text, then every header as "; name: value" in the
    // map's iteration order.
    sb.append(" status: " + _responseStatus.getCode() + " " + _responseStatus.toString());

    for (final Map.Entry<String, String> header : _headers.entrySet()) {
      sb.append("; " + header.getKey() + ": " + header.getValue());
    }

    sb.append("; Part-Count: " + (_parts == null ? 0 : _parts.size()));
    sb.append("; Parts: " + (_parts != null ? _parts.toString() : "[]"));

    return sb.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash covers headers, parts and status, the same three fields equals compares; method and
    // converter play no part in either.
    result = prime * result + ((_headers == null) ? 0 : _headers.hashCode());
    result = prime * result + ((_parts == null) ? 0 : _parts.hashCode());
    result = prime * result + ((_responseStatus == null) ? 0 : _responseStatus.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final InternalResponse<?> other = (InternalResponse<?>) obj;
    if (_headers == null) {
      if (other._headers != null) {
        return false;
      }
    }
    else if (!_headers.equals(other._headers)) {
      return false;
    }
    if (_parts == null) {
      if (other._parts != null) {
        return false;
      }
    }
    else if (!_parts.equals(other._parts)) {
      return false;
    }
    // Status objects are compared by reference, so two responses match here only when they hold
    // the same ResponseStatus instance or both hold null.
    if (_responseStatus != other._responseStatus) {
      return false;
    }
    return true;
  }

}
