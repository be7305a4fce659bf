/*
 * Ties the base task to the put request and put response types and adds nothing else.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;

public class PutTask extends BaseEspressoTask<PutRequest, PutResponse>
{
  public PutTask(String name, EspressoClient client, PutRequest request)
  {
    super(name, client, request);
  }
}
