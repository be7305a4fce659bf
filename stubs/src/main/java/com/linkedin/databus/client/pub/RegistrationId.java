/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** The id of a registration. */
public class RegistrationId
{
  private final String _id;

  public RegistrationId(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof RegistrationId && ((RegistrationId) o)._id.equals(_id);
  }

  @Override
  public int hashCode()
  {
    return _id.hashCode();
  }

  @Override
  public String toString()
  {
    return _id;
  }
}
