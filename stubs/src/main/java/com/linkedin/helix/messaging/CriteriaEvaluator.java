/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging;

import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;
import com.linkedin.helix.manager.ClusterStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Finds the live instances a Criteria selects. Each row names "instanceName" and, when the criteria
 * ask about resources, "resourceName", "partitionName" and "partitionState", as the external view (or
 * the ideal states) has them. Criteria that name no resource, partition or state select every live
 * instance whose name matches.
 */
public class CriteriaEvaluator
{
  public List<Map<String, String>> evaluateCriteria(Criteria criteria, HelixManager manager)
  {
    ClusterStore store = ((AbstractHelixManager) manager).getClusterStore();
    String clusterName = manager.getClusterName();
    List<String> liveInstances = store.getChildNames(PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, clusterName));
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    if (isAny(criteria.getResource()) && isAny(criteria.getPartition()) && isAny(criteria.getPartitionState()))
    {
      for (String instance : liveInstances)
      {
        if (matches(criteria.getInstanceName(), instance))
        {
          Map<String, String> row = new HashMap<String, String>();
          row.put("instanceName", instance);
          rows.add(row);
        }
      }
      return rows;
    }

    PropertyType source =
        criteria.getDataSource() == Criteria.DataSource.IDEALSTATES ? PropertyType.IDEALSTATES : PropertyType.EXTERNALVIEW;
    String sourcePath = PropertyPathConfig.getPath(source, clusterName);
    for (String resource : store.getChildNames(sourcePath))
    {
      if (!matches(criteria.getResource(), resource))
      {
        continue;
      }
      ZNRecord record = store.get(sourcePath + "/" + resource);
      if (record == null)
      {
        continue;
      }
      for (Map.Entry<String, Map<String, String>> partition : record.getMapFields().entrySet())
      {
        if (!matches(criteria.getPartition(), partition.getKey()))
        {
          continue;
        }
        for (Map.Entry<String, String> instanceState : partition.getValue().entrySet())
        {
          String instance = instanceState.getKey();
          if (liveInstances.contains(instance) && matches(criteria.getInstanceName(), instance)
              && matches(criteria.getPartitionState(), instanceState.getValue()))
          {
            Map<String, String> row = new HashMap<String, String>();
            row.put("instanceName", instance);
            row.put("resourceName", resource);
            row.put("partitionName", partition.getKey());
            row.put("partitionState", instanceState.getValue());
            rows.add(row);
          }
        }
      }
    }
    return rows;
  }

  private static boolean isAny(String pattern)
  {
    return pattern == null || pattern.isEmpty() || "%".equals(pattern) || "*".equals(pattern);
  }

  /** "%" and "*" stand for any characters */
  static boolean matches(String pattern, String value)
  {
    if (isAny(pattern))
    {
      return true;
    }
    // An underscore is a literal character here, unlike Helix, whose patterns follow SQL LIKE and
    // take "_" as any one character.
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("[%*]", -1))
    {
      if (regex.length() > 0)
      {
        regex.append(".*");
      }
      regex.append(Pattern.quote(part));
    }
    return value != null && Pattern.matches(regex.toString(), value);
  }
}
