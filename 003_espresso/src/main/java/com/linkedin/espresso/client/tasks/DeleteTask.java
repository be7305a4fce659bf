/*
 * Ties the base task to the delete request and delete response types and adds no behaviour of its
 * own.
 */
package com.linkedin.espresso.client.tasks;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;

public class DeleteTask extends BaseEspressoTask<DeleteRequest, DeleteResponse>
{
  public DeleteTask(String name, EspressoClient client, DeleteRequest request)
  {
    super(name, client, request);
  }
}
