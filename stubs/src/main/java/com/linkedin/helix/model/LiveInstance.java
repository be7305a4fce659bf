// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/** The ephemeral node /c/LIVEINSTANCES/&lt;instance&gt; of a connected participant (also the controller leader). */
public class LiveInstance extends HelixProperty
{
  public enum LiveInstanceProperty
  {
    SESSION_ID, HELIX_VERSION
  }

  public LiveInstance(String instanceName)
  {
    super(instanceName);
  }

  public LiveInstance(ZNRecord record)
  {
    super(record);
  }

  public String getInstanceName()
  {
    return _record.getId();
  }

  public String getSessionId()
  {
    return _record.getSimpleField(LiveInstanceProperty.SESSION_ID.toString());
  }

  public void setSessionId(String sessionId)
  {
    _record.setSimpleField(LiveInstanceProperty.SESSION_ID.toString(), sessionId);
  }
}
