package com.linkedin.espresso.client;

import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.HeadRequest;
import com.linkedin.espresso.pub.operations.HeadResponse;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PostResponse;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

import java.io.IOException;
import java.util.concurrent.Future;

/**
 * The central interface for communication with an Espresso server.
 */
public interface EspressoClient
{
  /**
   * Execute an outstanding Espresso operation.  This is intended to be an extension point for
   * execution that cannot be done with the given interface.  In most cases you should use one of
   * the other execute methods.
   */
  EspressoClientResponse execute(EspressoClientRequest request) throws IOException;

  /**
   * Perform an asynchronous operation, returning a Future.
   */
  Future<? extends EspressoClientResponse> executeAsync(EspressoClientRequest request);

  /**
   * Perform an asynchronous operation, calling the given {@link Callback} on completion.
   */
  void executeAsync(EspressoClientRequest request,
                    Callback<? extends EspressoClientResponse> callback);

  /**
   * Perform the given Get request on the Espresso Server and return a GetResponse.
   *
   * @param request containing a description of the Request.
   */
  GetResponse execute(GetRequest request) throws IOException;

  /**
   * Perform the given Get request on the Espresso Server asynchronously and call the given
   * {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(GetRequest request,
                    Callback<GetResponse> callback);

  /**
   * Perform the given Get request on the Espresso Server asynchronously and return a future which will hold
   * the GetResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<GetResponse> executeAsync(GetRequest request);

  /**
   * Perform the given Head request on the Espresso Server and return a HeadResponse.
   *
   * @param request containing a description of the Request.
   */
  HeadResponse execute(HeadRequest request) throws IOException;

  /**
   * Perform the given Head request on the Espresso Server asynchronously and call the given
   * {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(HeadRequest request, Callback<HeadResponse> callback);

  /**
   * Perform the given Head request on the Espresso Server asynchronously and return a future which will hold
   * the HeadResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<HeadResponse> executeAsync(HeadRequest request);

  /**
   * Perform the given Delete request on the Espresso Server and return a DeleteResponse.
   *
   * @param request containing a description of the Request.
   */
  DeleteResponse execute(DeleteRequest request) throws IOException;

  /**
   * Perform the given Delete request on the Espresso Server asynchronously and return the future response 
   *
   * @param request containing a description of the Request.
   * @return - the future for the DeleteResponse
   */
   Future<DeleteResponse> executeAsync(DeleteRequest request);

   /**
    * Perform the given Delete request on the Espresso Server asynchronously and call the 
    * given {@link Callback} on completion
    *
    * @param request containing a description of the Request.
    * @param callback - The callback that is called on completion of the request
    */
   void executeAsync(DeleteRequest request, Callback<DeleteResponse> callback);


  /**
   * Perform the given Put request on the Espresso Server and return a PutResponse.
   *
   * @param request containing a description of the Request.
   */
  PutResponse execute(PutRequest request) throws IOException;

  /**
   * Perform the given Put request on the Espresso Server asynchronously and call the
   * given {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(PutRequest request,
                    Callback<PutResponse> callback);

  /**
   * Perform the given Put request on the Espresso Server asynchronously and return a future which will hold
   * the PutResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<PutResponse> executeAsync(PutRequest request);

  /**
   * Perform the given Post request on the Espresso Server and return a PostResponse.
   *
   * @param request containing a description of the Request.
   */
  PostResponse execute(PostRequest request) throws IOException;

  /**
   * Perform the given Post request on the Espresso Server asynchronously and call the
   * given {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(PostRequest request,
                    Callback<PostResponse> callback);

  /**
   * Perform the given Post request on the Espresso Server asynchronously and return a future which will hold
   * the PostResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<PostResponse> executeAsync(PostRequest request);

  /**
   * Perform the given TxMultiPut request on the Espresso Server and return a result.
   *
   * @param request containing a description of the Request.
   */
  PutResponse execute(TxMultiPutRequest request) throws IOException;

  /**
   * Perform the given TxMultiPut request on the Espresso Server asynchronously and call the
   * given {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(TxMultiPutRequest request,
                    Callback<PutResponse> callback);

  /**
   * Perform the given TxMultiPut request on the Espresso Server asynchronously and return a
   * future which will hold the PutResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<PutResponse> executeAsync(TxMultiPutRequest request);

  /**
   * Perform the given TxMultiPost request on the Espresso Server and return a PostResponse.
   *
   * @param request containing a description of the Request.
   */
  PostResponse execute(TxMultiPostRequest request) throws IOException;

  /**
   * Perform the given TxMultiPost request on the Espresso Server asynchronously and call the
   * given {@link Callback} on completion.
   *
   * @param request containing a description of the Request.
   */
  void executeAsync(TxMultiPostRequest request,
                    Callback<PostResponse> callback);

  /**
   * Perform the given TxMultiPost request on the Espresso Server asynchronously and return a
   * future which will hold the PostResponse.
   *
   * @param request containing a description of the Request.
   */
  Future<PostResponse> executeAsync(TxMultiPostRequest request);

  /**
   * BulkUpload calls this last, after all pending callbacks have run and its writers are closed.
   */
  void shutdown();
}
