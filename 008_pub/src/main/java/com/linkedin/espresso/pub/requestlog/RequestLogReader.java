package com.linkedin.espresso.pub.requestlog;

import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

import java.io.IOException;

/**
 * Callers ask nextRequestType first, then call only the read method matching that type; each read
 * consumes exactly one request.
 */
public interface RequestLogReader {

  // Retrieve next request type
  public RequestType nextRequestType() throws IOException;

  // @pre // nextRequestType returns PUT
  // @post // nextRequestType returns next type
  public PutRequest.Builder readPutRequest() throws IOException;

  // @pre // nextRequestType returns POST
  // @post // nextRequestType returns next type
  public PostRequest.Builder readPostRequest() throws IOException;

  // @pre // nextRequestType returns DELETE
  // @post // nextRequestType returns next type
  public DeleteRequest.Builder readDeleteRequest() throws IOException;

  // @pre // nextRequestType returns TX_MULTI_PUT
  // @post // nextRequestType returns next type
  public TxMultiPutRequest.Builder readTxMultiPutRequest() throws IOException;

  /**
   * Follows the same call order as the other read methods, with TX_MULTI_POST as the expected
   * type.
   */
  public TxMultiPostRequest.Builder readTxMultiPostRequest() throws IOException;

  public void close() throws IOException;
}
