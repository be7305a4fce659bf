/*
 * Turns the client's callback-based executeAsync into a ParSeq task. run passes the stored request
 * to the client and returns a settable promise. The client's callback later completes that promise
 * with the response or fails it with the error. Subclasses only fix the request and response
 * types.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.Callback;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.parseq.BaseTask;
import com.linkedin.parseq.Context;
import com.linkedin.parseq.promise.Promise;
import com.linkedin.parseq.promise.Promises;
import com.linkedin.parseq.promise.SettablePromise;

public abstract class BaseEspressoTask<REQ extends EspressoClientRequest, RESP extends EspressoClientResponse> extends BaseTask<RESP>
{

  public BaseEspressoTask(String name, EspressoClient client, REQ request)
  {
    super(name);
    _client = client;
    _request = request;
  }

  @Override
  protected Promise<RESP> run(Context context) throws Throwable
  {
    final SettablePromise<RESP> promise = Promises.settable();
    _client.<REQ, RESP>executeAsync(_request, new Callback<RESP>()
    {
      @Override
      public void callback(RESP value)
      {
        promise.done(value);        
      }

      @Override
      public void onError(Throwable t)
      {
        promise.fail(t);              
      }
    });
    // This promise may still be pending when it is returned; ParSeq waits until one of the two
    // callback methods resolves it.
    return promise;
  }

  private final EspressoClient _client;
  private final REQ            _request;
}
