package com.linkedin.espresso.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.InternetHeaders;

/**
 * The {@code HttpConnection} is an abstraction representing an HTTP connection
 */
@Deprecated
public interface HttpConnection
{

  /**
   * @return The URI associated with this connection
   */
  public String getUri();

  /**
   * Adds an HTTP Header to the request using the default toString() representation of the value
   *
   * @param header        The name of the header
   * @param defaultValue  The default value for this header
   * @param value         The value of the header
   * @throws IOException
   */
  public <T> void addHeader(String header, T defaultValue, T value) throws IOException;

  /**
   * Adds a collection of HTTP headers to the request using the default toString() representation of the value
   *
   * @param header        The name of the header
   * @param defaultValue  The default value of the header
   * @param values        The values of the header
   * @throws IOException
   */
  public <T> void addHeader(String header, Collection<T> values, T defaultValue) throws IOException;

  /**
   * Adds a MIME mail header to the request using the default toString() representation of the value
   *
   * @param headers       The MIME headers to add to
   * @param header        The name of the header
   * @param defaultValue  The default value of the header
   * @param value         The value of the header
   * @throws IOException
   */
  public <T> void addHeader(InternetHeaders headers, String header, T value, T defaultValue) throws IOException;

  /**
   * Adds a MIME mail header to the request from a collection using the default toString() representation of the value
   *
   * @param headers       The MIME headers to add to
   * @param header        The name of the header
   * @param defaultValue  The default value of the header
   * @param values        The values of the header
   * @throws IOException
   */
  public <T> void addHeader(InternetHeaders headers, String header, Collection<T> values, T defaultValue) throws IOException;

  /**
   * Performs an HTTP request and returns a status code represented as an int
   *
   * @return HTTP status code for this request
   * @throws IOException
   */
  public int getResponseCode() throws IOException;

  /**
   * @return  Returns a String representation of an HTTP header
   * @param headerName    The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   */
  public String getHeaderAsString(String headerName, String defaultValue);

  /**
   * @return Returns an Integer representation of an HTTP header
   * @param headerName    The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   */
  public Integer getHeaderAsInt(String headerName, Integer defaultValue);

  /**
   * @return  Returns a Date representation of an HTTP header
   * @param headerName    The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   */
  public Date getHeaderAsDate(String headerName, Date defaultValue);

  /**
   * @return Returns a String representation of an HTTP header from a BodyPart
   * @param part          A MIME multi-part body part
   * @param header        The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   * @throws IOException
   */
  public String getHeaderAsString(BodyPart part, String header, String defaultValue) throws IOException;

  /**
   * @return  Returns an Integer representation of an HTTP header from a BodyPart
   * @param part          A MIME multi-part body part
   * @param header        The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   * @throws IOException
   */
  public Integer getHeaderAsInt(BodyPart part, String header, Integer defaultValue) throws IOException;

  /**
   * @return Returns a Date representation of an HTTP header from a BodyPart
   * @param part          A MIME multi-part body part
   * @param header        The HTTP Header name
   * @param defaultValue  Default value if HTTP Header wasn't found
   * @throws IOException
   */
  public Date getHeaderAsDate(BodyPart part, String header, Date defaultValue) throws IOException;

  /**
   * @return Returns all the HTTP headers associated with this request
   */
  public Map<String, String> getHeaders();

  /**
   * @return A stream for writing data to the HTTP connection
   * @throws IOException
   */
  public OutputStream getOutputStream() throws IOException;

  /**
   * @return A stream for reading data from the HTTP connection
   * @throws IOException
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Closes the connection
   */
  public void disconnect();

  /**
   * @return A DataSource for the InputStream
   */
  public DataSource getDataSource();

}
