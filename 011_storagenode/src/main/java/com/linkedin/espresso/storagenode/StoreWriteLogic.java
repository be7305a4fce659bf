package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.storagenode.cluster.PartitionState;
import com.linkedin.espresso.store.StoreResponse;
import com.linkedin.espresso.store.index.IndexFailureRecorder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Store logic depends on replication, synchronous indexing and transactional indexing
 * being enabled or disabled, together with the partition state and whether the event
 * comes from replication.
 *
 * It decides on primary database writes, document index store writes and DocumentIndexScn updates.
 */
public class StoreWriteLogic implements IndexFailureRecorder {

	private final boolean _replicationEnabled;
	private final boolean _syncWriteEnabled;
	private final boolean _txnWriteEnabled;

	/**
	 * Fixed lock striping. Partition keys that hash to the same index share a lock, which trades
	 * concurrency for bounded memory.
	 */
	private final int _numLocks = 10000;
	private final ReentrantLock[] _lockTable = new ReentrantLock[_numLocks];
	private AtomicInteger _numHeldLocks;
	// Used to track index failures. Note that while we attempt to write to the indexes,
	// the store may fail to do so for a particular resource. This map helps us keep track
	// of these failure events, and is used to enable a repair of just the failed data
	// when it becomes available on the system.
	private final Map<PartitionAwareResourceKey, EspressoSCN> _indexFailureMap;
	private long _totalNumIndexFailures;
	private long _totalNumIndexRepairs;

	public StoreWriteLogic(boolean replicationEnabled,
												 boolean syncWriteEnabled,
												 boolean txnWriteEnabled) {
		_replicationEnabled = replicationEnabled;
		_syncWriteEnabled = syncWriteEnabled;
		_txnWriteEnabled = txnWriteEnabled;

		// At least one of the three flags must be on.
		if (!_replicationEnabled && !_syncWriteEnabled && !_txnWriteEnabled) {
			throw new IllegalStateException("Replication and syncIndexWrite and txnIndexWrite are all off.");
		}
		for (int i = 0; i < _lockTable.length; i++) {
			_lockTable[i] = new ReentrantLock();
		}
		_numHeldLocks = new AtomicInteger(0);
		_indexFailureMap = new HashMap<PartitionAwareResourceKey, EspressoSCN>();
		_totalNumIndexFailures = 0;
		_totalNumIndexRepairs = 0;
	}

	/**
	 * Whether we should write to primary: a master writes non replication events,
	 * a slave writes replication events.
	 * skipPrimaryWrite is only allowed for replication events.
	 */
	public boolean shouldWriteToPrimary(PartitionState partitionState, boolean isReplicationEvent, boolean skipPrimaryWrite) {
		// Every should* method rejects a replication event when replication is off, and rejects a
		// non-replication event on a slave.
		validateReplication(partitionState, isReplicationEvent);
		if (skipPrimaryWrite) {
			if (!isReplicationEvent)
				throw new IllegalArgumentException("Only replication event can skip primary write!");
			return false;
		} else {
			// MASTER with a client write gives true, SLAVE with a replication event gives true,
			// MASTER with a replication event gives false. Any other partition state gives false.
			return ((partitionState == PartitionState.MASTER && !isReplicationEvent)
					|| (partitionState == PartitionState.SLAVE && isReplicationEvent));
		}
	}

	/**
	 * Whether we should write to index with transaction
	 * @param partitionState
	 * @param isReplicationEvent
	 * @return boolean
	 */
	public boolean shouldWriteToIndexTransactionally(PartitionState partitionState, boolean isReplicationEvent) {
		validateReplication(partitionState, isReplicationEvent);
		return _txnWriteEnabled;
	}

	/**
	 * Whether we should write to index without transaction
	 * @param partitionState
	 * @param isReplicationEvent
	 * @return boolean
	 */
	public boolean shouldWriteToIndex(PartitionState partitionState, boolean isReplicationEvent,
																		List<PartitionAwareResourceKey> keys, EspressoSCN scn) {
		validateReplication(partitionState, isReplicationEvent);
		// Transactional index writes replace non-transactional ones entirely.
		if (_txnWriteEnabled) {
			return false;
		}

		// Repair the index for keys whose earlier index write failed.
		if (partitionState == PartitionState.MASTER && isReplicationEvent && _syncWriteEnabled && hasFixableFailure(keys, scn)) {
			return true;
		}

		return ((partitionState == PartitionState.SLAVE && isReplicationEvent)
						|| (partitionState == PartitionState.MASTER && !isReplicationEvent && _syncWriteEnabled)
						|| (partitionState == PartitionState.MASTER && isReplicationEvent && !_syncWriteEnabled));
	}

	/**
	 * Whether we should update document index SCN
	 * @param partitionState
	 * @param isReplicationEvent
	 * @return boolean
	 */
	public boolean shouldUpdateIndexSCN(PartitionState partitionState, boolean isReplicationEvent) {
		validateReplication(partitionState, isReplicationEvent);
		if (_txnWriteEnabled) {
			return false;
		}
		// A slave always updates the SCN. A master updates it only on replication events when
		// replication is on, and on every write when it is off.
		if (partitionState == PartitionState.SLAVE) {
			return true;
		}
		if (_replicationEnabled) {
			return isReplicationEvent;
		} else {
			return true;
		}
	}

	/**
	 * We use fixed ReentrantLocks per storageNode to guard access to index.
	 * Actually locks should be per index row (partitionKey), The tradeoff between memory usage and
	 * degree of concurrency.
	 */
	public SortedSet<Integer> lockPartitionKeys(EspressoRequest request) {
		// Null means no locks were taken. unlockPartitionKeys accepts null for this reason.
		if (!_syncWriteEnabled)
			return null;

		SortedSet<Integer> lockIndices = getPartitionKeyLockIndices(request);
		// Indices come from a TreeSet, so they are locked in ascending order. Requests with
		// overlapping keys therefore acquire locks in the same order, and keys that collide lock
		// their stripe only once.
		for (Integer lockIndex : lockIndices) {
			int index = lockIndex;
			ReentrantLock lock = _lockTable[index];
			lock.lock();
			_numHeldLocks.incrementAndGet();
		}
		return lockIndices;
	}

	/**
	 * Pass exactly the set returned by lockPartitionKeys, on the same thread. ReentrantLock.unlock
	 * throws IllegalMonitorStateException if the thread does not hold the lock.
	 */
	public void unlockPartitionKeys(SortedSet<Integer> lockIndices) {
		if (lockIndices == null)
			return;
		for (Integer lockIndex : lockIndices) {
			int index = lockIndex;
			ReentrantLock lock = _lockTable[index];
			lock.unlock();
			_numHeldLocks.decrementAndGet();
		}
	}

	/**
	 * Also true when the stripe is held for a different key that maps to the same index.
	 */
	public boolean isPartitionKeyLocked(String partitionKey) {
		int index = getLockIndex(partitionKey);
		ReentrantLock lock = _lockTable[index];
		return lock.isLocked();
	}

	public int numHeldLocks() {
		return _numHeldLocks.get();
	}

	/**
	 * @param responses
	 * @return consolidated scn for multi-put store responses
	 * @throws IllegalArgumentException
	 */
	public static EspressoSCN getSCNForMultiUpdate(List<StoreResponse> responses)
			throws IllegalArgumentException {
		// -1 marks "no SCN yet", and an empty list returns null. For example, sequences 5, 5, 5
		// give SCN 5, while 5, 6 throws.
		long scn = -1;
		// All responses must carry the same SCN
		for (StoreResponse response : responses) {
			if (scn == -1) {
				scn = response.getSequence();
			} else if (scn != response.getSequence()) {
				throw new IllegalArgumentException("Multiupdate responses scn not consistent."
						+ scn + " : " + response.getSequence());
			}
		}
		if (scn == -1)
			return null;
		else
			return new EspressoSCN(scn);
	}

	private void validateReplication(PartitionState partitionState, boolean isReplicationEvent) {
		if (!_replicationEnabled && isReplicationEvent) {
			throw new IllegalArgumentException("StorageNode replication is not enabled but got replication event");
		}

		if (partitionState == PartitionState.SLAVE && !isReplicationEvent) {
			throw new IllegalArgumentException("Slave partition should not get non replication event");
		}
	}

	private SortedSet<Integer> getPartitionKeyLockIndices(EspressoRequest request) {
		SortedSet<Integer> lockIndices = new TreeSet<Integer>();

		EspressoRequest[] subRequests = request.getContainedRequests();
		if (subRequests == null) {
			// A single request without a resource key or partition key takes no lock. Sub-requests
			// must always carry both.
			if (request.getResourceKey() != null && request.getResourceKey().getPartitionKey() != null) {
				Integer lockIndex =
						new Integer(getLockIndex(request.getResourceKey().getPartitionKey()));
				lockIndices.add(lockIndex);
			}
		} else {
			for (EspressoRequest subRequest : subRequests) {
				Integer lockIndex = new Integer(getLockIndex(subRequest.getResourceKey().getPartitionKey()));
				lockIndices.add(lockIndex);
			}
		}

		return Collections.unmodifiableSortedSet(lockIndices);
	}

	private int getLockIndex(String partitionKey) {
		// Masking the sign bit keeps the index non-negative, which Math.abs cannot do for
		// Integer.MIN_VALUE. For example, hashCode -7 gives 2147483641, and 2147483641 % 10000 =
		// 3641.
		return (partitionKey.hashCode() & Integer.MAX_VALUE) % _lockTable.length;
	}

	@Override
	public synchronized void recordFailure(PartitionAwareResourceKey key, EspressoSCN scn) {
		// A later failure for the same key replaces the stored SCN, while the total counts every
		// recorded failure.
		_indexFailureMap.put(key, scn);
		_totalNumIndexFailures++;
	}

	@Override
	public synchronized void clearFailure(PartitionAwareResourceKey key) {
		// A repair is counted only when a failure was actually outstanding for the key.
		if (_indexFailureMap.containsKey(key)) {
			_indexFailureMap.remove(key);
			_totalNumIndexRepairs++;
		}
	}

	public synchronized boolean hasFixableFailure(List<PartitionAwareResourceKey> keys, EspressoSCN scn) {
		if (scn == null || keys == null) {
			return false;
		}
		for (PartitionAwareResourceKey key : keys) {
			EspressoSCN storedSCN = _indexFailureMap.get(key);
			// A failure is fixable when it happened at or before the SCN of the incoming event.
			if (storedSCN != null && storedSCN.compareTo(scn) <= 0) {
				return true;
			}
		}
		return false;
	}

	public synchronized void clear() {
		_indexFailureMap.clear();
		_totalNumIndexFailures = 0;
		_totalNumIndexRepairs = 0;
	}

	/**
	 * This counts failures still outstanding. The totals below are cumulative until clear().
	 */
	public synchronized int getNumFailures() {
		return _indexFailureMap.size();
	}

	public long getTotalNumFailures() {
		return _totalNumIndexFailures;
	}

	public long getTotalNumRepairs() {
		return _totalNumIndexRepairs;
	}
}
