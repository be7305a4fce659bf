/*
 * Partition states of the state model, each with a display label. fromString matches labels
 * ignoring case, so "MASTER" and "master" both give MASTER, and unmatched or null text gives null.
 */
package com.linkedin.espresso.storagenode.cluster;

public enum PartitionState {
	OFFLINE("Offline"), 
	SLAVE("Slave"), 
	MASTER("Master"), 
	ERROR("Error"), 
	DROPPED("Dropped");

	private final String _state;

	PartitionState(String state) {
		_state = state;
	}

	public String getState(){
		return _state;
	}

	public static PartitionState fromString(String stateStr){
		for (PartitionState p : PartitionState.values()){
			if(p.getState().equalsIgnoreCase(stateStr))
				return p;
		}
		return null;
	}
}
