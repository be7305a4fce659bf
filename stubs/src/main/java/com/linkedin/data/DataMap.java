// Stand-in for LinkedIn's com.linkedin.data.DataMap (pegasus data library; no registry serves it): a JSON object
// whose values are JSON-like (String, Number, Boolean, DataMap, List, or null).
package com.linkedin.data;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object>
{
  private static final long serialVersionUID = 1L;
}
