package com.linkedin.espresso.common.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;

/**
 * A read-only {@link DataSource} over a netty buffer, so that JavaMail can parse multipart content
 * without copying it. Each {@link #getInputStream()} reads the whole content anew.
 */
public class ChannelBufferDataSource implements DataSource
{
  private final String _name;
  private final String _contentType;
  private final ChannelBuffer _content;

  public ChannelBufferDataSource(String name, String contentType, ChannelBuffer content)
  {
    _name = name;
    _contentType = contentType;
    _content = content;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    return new ChannelBufferInputStream(_content.duplicate());
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException("ChannelBufferDataSource is read-only");
  }

  @Override
  public String getContentType()
  {
    return _contentType;
  }

  @Override
  public String getName()
  {
    return _name;
  }
}
