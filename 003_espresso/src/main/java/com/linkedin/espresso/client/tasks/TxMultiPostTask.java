/*
 * Ties the base task to TxMultiPostRequest, whose result comes back as a plain PostResponse; no
 * behaviour is added.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.PostResponse;
import com.linkedin.espresso.pub.operations.TxMultiPostRequest;

public class TxMultiPostTask extends BaseEspressoTask<TxMultiPostRequest, PostResponse>
{
  public TxMultiPostTask(String name, EspressoClient client, TxMultiPostRequest request)
  {
    super(name, client, request);
  }
}
