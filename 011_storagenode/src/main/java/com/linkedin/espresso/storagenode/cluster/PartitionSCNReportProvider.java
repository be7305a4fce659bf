/*
 * Publishes, under the report name "scnTable", the primary SCN of each partition this instance
 * holds as slave or master. The per-partition report asks the state viewer for partitions grouped
 * by db name, then asks the coordinator for each partition's generation and sequence. Each entry
 * is keyed by the partition's string form. The instance-level report only names the instance.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.healthcheck.HealthReportProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PartitionSCNReportProvider extends HealthReportProvider 
{
	private final ClusterStateViewer _clusterStateViewer;
	private final ClusterStateCoordinator _clusterStateCoordinator;
	private static final Logger LOG = Logger.getLogger(PartitionSCNReportProvider.class);

	public PartitionSCNReportProvider(ClusterStateViewer clusterStateViewer, ClusterStateCoordinator clusterStateCoordinator) 
	{
		_clusterStateViewer = clusterStateViewer;
		_clusterStateCoordinator = clusterStateCoordinator;
	}

	@Override
	public Map<String, Map<String, String>> getRecentPartitionHealthReport(){
		Map<String, Map<String, String>> scnReport = new HashMap<String, Map<String, String>>(); 
		Map<String, Set<Integer>> slavePartitions = _clusterStateViewer.getPartitionsByState(PartitionState.SLAVE);
		Map<String, Set<Integer>> masterPartitions = _clusterStateViewer.getPartitionsByState(PartitionState.MASTER);

		populateScnReport(scnReport, slavePartitions);

		// Masters are written after slaves, so if a partition appeared in both maps, the master
		// pass would overwrite its entry under the same key with a value from the same coordinator
		// call.
		populateScnReport(scnReport, masterPartitions);

		LOG.debug("SCNREPORT:"+scnReport.toString());
		return scnReport;		
	}

	// Adds an entry {"gen": ..., "seq": ...} per partition, keyed by the partition name
	private void populateScnReport(Map<String, Map<String, String>> scnReport,
			Map<String, Set<Integer>> partitions) 
	{
		for(String dbName: partitions.keySet()){
			for(int partitionId: partitions.get(dbName)){
				// The Partition is built only to produce the report key, so both passes name a
				// given partition the same way.
				Partition partition = new Partition(dbName, partitionId);
				EspressoSCN espressoSCN = _clusterStateCoordinator
						.getPrimarySCN(dbName, partitionId);
				Map<String, String> map = new HashMap<String, String>();
				// Generation and sequence are turned into strings by concatenation because the
				// report maps hold only string values.
				map.put("gen", ""+espressoSCN.getGeneration());
				map.put("seq", ""+espressoSCN.getSequence());
				scnReport.put(partition.toString(), map);
			}
		}
	}

	@Override
	public Map<String, String> getRecentHealthReport() {
		Map<String,String> map = new HashMap<String,String>();
		map.put("instance", _clusterStateViewer.getInstanceName());
		return map;
	}

	@Override
	public void resetStats() {
		//do nothing
	}

	@Override
	public String getReportName() {
		return "scnTable";
	}

}
