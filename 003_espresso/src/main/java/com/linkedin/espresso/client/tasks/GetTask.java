/*
 * Ties the base task to the get request and get response types and adds nothing else.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;

public class GetTask extends BaseEspressoTask<GetRequest, GetResponse>
{
  public GetTask(String name, EspressoClient client, GetRequest request)
  {
    super(name, client, request);
  }
}
