/*
 * Flattens a map from database name to partition IDs into Partition objects, walking one
 * database's ID set at a time. For example, {db: {3, 5}} yields Partition(db, 3) and then
 * Partition(db, 5).
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.Partition;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A simple iterator to iterate through the set of mastered partitions in this storage node.
 *
 */
class MasteredPartitionsIterator implements Iterator<Partition> {
	private Map<String, Set<Integer>> _masteredPartitions;
	private Iterator<String> _dbIterator;
	private String _dbName = null;
	private Iterator<Integer> _partitionIDIterator = null;

	public MasteredPartitionsIterator(Map<String, Set<Integer>> masteredPartitions) {
		_masteredPartitions = masteredPartitions;
		_dbIterator = _masteredPartitions.keySet().iterator();
		// With an empty map _dbName stays null, so hasNext is false from the start.
		if (_dbIterator.hasNext()) {
			_dbName = _dbIterator.next();
			_partitionIDIterator = _masteredPartitions.get(_dbName).iterator();
		}
	}

	@Override
	public boolean hasNext() {
		return (_dbName != null) && (_partitionIDIterator.hasNext());
	}

	@Override
	public Partition next() {
		if (hasNext()) {
			int partitionId = _partitionIDIterator.next();
			Partition ret = new Partition(_dbName, partitionId);
			// Advances to the next database as soon as the current set runs out; after the last
			// one, _dbName is set to null, which hasNext reads as exhausted.
			if (!_partitionIDIterator.hasNext()) {
				if (_dbIterator.hasNext()) {
					_dbName = _dbIterator.next();
					_partitionIDIterator = _masteredPartitions.get(_dbName).iterator();
				} else
					_dbName = null;
			}
			return ret;
		}

		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
