/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.healthcheck.ParticipantHealthReportCollector;
import com.linkedin.helix.participant.StateMachineEngine;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

/**
 * A process's membership of one cluster, in one role (see {@link InstanceType}).
 */
public interface HelixManager
{
  /**
   * Joins the cluster: runs the pre-connect callbacks, then (participant) announces the instance as live
   * and starts taking messages, and starts telling the listeners.
   */
  void connect() throws Exception;

  boolean isConnected();

  void disconnect();

  void addIdealStateChangeListener(IdealStateChangeListener listener) throws Exception;

  void addLiveInstanceChangeListener(LiveInstanceChangeListener listener) throws Exception;

  void addExternalViewChangeListener(ExternalViewChangeListener listener) throws Exception;

  void addPreConnectCallback(PreConnectCallback callback);

  String getClusterName();

  String getInstanceName();

  String getSessionId();

  /** the old path-based accessor */
  DataAccessor getDataAccessor();

  HelixDataAccessor getHelixDataAccessor();

  ConfigAccessor getConfigAccessor();

  HelixAdmin getClusterManagmentTool();

  ClusterMessagingService getMessagingService();

  StateMachineEngine getStateMachineEngine();

  ParticipantHealthReportCollector getHealthReportCollector();

  /** the cluster's /c/PROPERTYSTORE */
  ZkHelixPropertyStore<ZNRecord> getHelixPropertyStore();
}
