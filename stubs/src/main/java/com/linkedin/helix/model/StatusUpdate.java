// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/** A status-update or error record (participant transitions, controller task status). */
public class StatusUpdate extends HelixProperty
{
  public StatusUpdate(String id)
  {
    super(id);
  }

  public StatusUpdate(ZNRecord record)
  {
    super(record);
  }
}
