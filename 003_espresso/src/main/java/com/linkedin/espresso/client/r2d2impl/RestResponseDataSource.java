/*
 * Adapts an R2 RestResponse to the javax.activation DataSource interface so its entity can be read
 * as a stream. The content type comes from the Content-Type header, and asking for an output
 * stream always fails with IOException.
 */
package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.r2.message.rest.RestResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class RestResponseDataSource implements DataSource
{

  private final RestResponse _response;
  private InputStream _is;

  public RestResponseDataSource(RestResponse response)
  {
    _response = response;
  }

  public String getContentType()
  {
    return _response.getHeader("Content-Type");
  }

  /**
   * The stream is created once and cached, so repeated calls return the same stream, possibly
   * partly read; synchronized stops two concurrent first calls from each opening one.
   */
  public synchronized InputStream getInputStream() throws IOException
  {
    if (_is == null)
    {
      _is = _response.getEntity().asInputStream();
    }
    return _is;
  }

  public String getName()
  {
    return this.getClass().getName();
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("Not supported.");
  }

}
