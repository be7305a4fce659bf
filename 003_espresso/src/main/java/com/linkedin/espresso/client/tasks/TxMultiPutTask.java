/*
 * Ties the base task to TxMultiPutRequest, whose result comes back as a plain PutResponse; no
 * behaviour is added.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.pub.operations.TxMultiPutRequest;

public class TxMultiPutTask extends BaseEspressoTask<TxMultiPutRequest, PutResponse>
{
  public TxMultiPutTask(String name, EspressoClient client, TxMultiPutRequest request)
  {
    super(name, client, request);
  }
}
