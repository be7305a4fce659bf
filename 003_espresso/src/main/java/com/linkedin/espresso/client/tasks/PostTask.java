/*
 * Ties the base task to the post request and post response types and adds nothing else.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PostResponse;

public class PostTask extends BaseEspressoTask<PostRequest, PostResponse> 
{
  public PostTask(String name, EspressoClient client, PostRequest request)
  {
    super(name, client, request);
  }
}
