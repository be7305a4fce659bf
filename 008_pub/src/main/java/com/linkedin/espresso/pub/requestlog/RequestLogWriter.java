/*
 * Declares a sink for requests, with one write overload for each request kind (put, post, delete,
 * transactional multi-put and multi-post) and close to finish.
 */
package com.linkedin.espresso.pub.requestlog;

import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

import java.io.IOException;

public interface RequestLogWriter {

  /**
   * The compiler picks an overload from the argument's static type.
   */
  public void write(PutRequest put) throws IOException;

  public void write(PostRequest post) throws IOException;

  public void write(DeleteRequest delete) throws IOException;

  public void write(TxMultiPutRequest multiPut) throws IOException;

  public void write(TxMultiPostRequest multiPost) throws IOException;

  public void close() throws IOException;

}
