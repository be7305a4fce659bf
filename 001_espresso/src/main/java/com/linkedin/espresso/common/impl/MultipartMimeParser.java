/*
 * Wraps a Netty ChannelBuffer and its content type in a DataSource and hands it to JavaMail's
 * MimeMultipart to split into body parts.
 */
package com.linkedin.espresso.common.impl;

import java.io.IOException;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.jboss.netty.buffer.ChannelBuffer;

public class MultipartMimeParser {

 public static MimeMultipart parse(String contentType, ChannelBuffer channelBuffer) throws IOException, MessagingException,Exception {

    // The content type must carry the multipart boundary for the parts to be found.
    DataSource ds= new ChannelBufferDataSource("bbds",contentType,channelBuffer);

    MimeMultipart mPart = new MimeMultipart(ds);

    return mPart;
  }

}
