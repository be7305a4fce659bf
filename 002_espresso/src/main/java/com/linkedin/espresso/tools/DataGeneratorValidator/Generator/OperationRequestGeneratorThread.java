/*
 * Turns a configured number of put, update or delete operations into batches of work requests and
 * feeds them to the shared work queue, one batch per resource key counting up from
 * startResourceKey. The constructor picks one of three modes from the global counts: a put mode
 * that may also spawn updates and deletes, an update-only mode, or a delete-only mode. In put
 * mode, extra update or delete batches are built from key batches taken off the shared inserted or
 * updated queues, at random, in proportion to the requested counts. run loops until the request
 * count is reached or stopProducer is set.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator.Generator;

import com.linkedin.espresso.tools.DataGeneratorValidator.Common.DeleteWorkRequest;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.Globals;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.PutWorkRequest;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.UpdateWorkRequest;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.WorkRequest;

import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class OperationRequestGeneratorThread implements Runnable {
	private Globals GlobalSettings;
	/**
	 * In put mode with deletes, deletes take keys from the updated queue when updates are also
	 * requested and from the inserted queue otherwise, so a key would be updated before it is
	 * deleted.
	 */
	private BlockingQueue<WorkRequest[]> _deleteSourceQueue = null;
	private boolean _updateOnly = false;
	private boolean _deleteOnly = false;
	private long _numRequests;
	private int _updateToInsertRatioPercent = 0;
	private int _deleteToInsertRatioPercent = 0;
	private Random _rand = new Random();
	/**
	 * Number of put batches produced before update and delete polls start waiting for keys instead
	 * of returning at once.
	 */
	private long _insertCountToWait;
	
	private enum UpdateOrDelete {UPDATE, DELETE};
	
	
	public OperationRequestGeneratorThread(Globals GlobalSettings) {
		this.GlobalSettings = GlobalSettings;
		// Puts take priority: with a positive put count the updates and deletes are derived from
		// puts, and only otherwise does the update count (then the delete count) set the mode.
		if (Globals.numberOfPutRequests > 0) {
			_numRequests = Globals.numberOfPutRequests;

			if (Globals.numberOfUpdateRequests > 0 || Globals.numberOfDeleteRequests > 0) {
				GlobalSettings._insertedQueue = new ArrayBlockingQueue<WorkRequest[]>(Globals.numberOfThreads * 500);
				// 10% of the put count, capped at qps when qps is set, e.g. 1000 puts gives 100,
				// or 50 with qps 50.
				_insertCountToWait = (long)(Globals.numberOfPutRequests * 0.1);
				if (GlobalSettings.qps > 0 && _insertCountToWait > GlobalSettings.qps) {
					_insertCountToWait = GlobalSettings.qps;
				}
			}
			if (Globals.numberOfUpdateRequests > 0) {
				// Percentage chance that each put batch spawns an update, e.g. 250 updates over
				// 1000 puts gives 25, capped at 100.
				_updateToInsertRatioPercent = Math.min((int)(Globals.numberOfUpdateRequests * 100L / Globals.numberOfPutRequests),100);
			}
			if (Globals.numberOfDeleteRequests > 0) {
				_deleteToInsertRatioPercent = Math.min((int)(Globals.numberOfDeleteRequests * 100L / Globals.numberOfPutRequests),100);
				if (Globals.numberOfUpdateRequests > 0) {
					GlobalSettings._updatedQueue = new ArrayBlockingQueue<WorkRequest[]>(Globals.numberOfThreads * 500);
					_deleteSourceQueue = GlobalSettings._updatedQueue;
				} else {
					_deleteSourceQueue = GlobalSettings._insertedQueue;
				}
			}
		} else if (Globals.numberOfUpdateRequests > 0) {
			_updateOnly = true;
			_numRequests = Globals.numberOfUpdateRequests;
		} else {
			_deleteOnly = true;
			_numRequests = Globals.numberOfDeleteRequests;
		}
	}	
	
	private void addUpdateDelete (UpdateOrDelete op, long insertCount) throws InterruptedException {
		int ratioPercent;
		BlockingQueue<WorkRequest[]> sourceQueue = null;
		if (op == UpdateOrDelete.UPDATE) {
			ratioPercent = _updateToInsertRatioPercent;
			sourceQueue = GlobalSettings._insertedQueue;
		} else if (op == UpdateOrDelete.DELETE) {
			ratioPercent  = _deleteToInsertRatioPercent;
			sourceQueue = _deleteSourceQueue;
		} else {
			System.out.println("op not in UPDATE and DELETE. Do nothing");
			return;
		}
		// Gate that lets roughly ratioPercent of the calls through: nextInt(100) is below 25 about
		// a quarter of the time.
		if (_rand.nextInt(100) >= ratioPercent) {
			return;
		}
		
		WorkRequest[] workRequest = null;
		// Early on, the source queue may still be empty, so the poll returns at once; after
		// _insertCountToWait puts it waits up to one second before giving up on this batch.
		if (insertCount >= _insertCountToWait) {
			workRequest = sourceQueue.poll(1000, TimeUnit.MILLISECONDS);
		} else {
			workRequest = sourceQueue.poll();
		}
		if (workRequest == null) {
			return;
		}
		// Only the key parts and table name are carried over into the new request type, keeping
		// the batch shape of the source.
		if (op == UpdateOrDelete.UPDATE) {
			UpdateWorkRequest[] req = new UpdateWorkRequest[workRequest.length];
			int i = 0;
			for (i =  0; i < workRequest.length; i++) {
				req[i] = new UpdateWorkRequest(workRequest[i].resourceKeyParts, workRequest[i].tableName);
			}
			GlobalSettings.workQueue.put(req);		
		} else if (op == UpdateOrDelete.DELETE) {
			DeleteWorkRequest[] req = new DeleteWorkRequest[workRequest.length];
			int i = 0;
			for (i =  0; i < workRequest.length; i++) {
				req[i] = new DeleteWorkRequest(workRequest[i].resourceKeyParts, workRequest[i].tableName);
			}
			GlobalSettings.workQueue.put(req);		
		}
	}
	
	public void run() {
		String[] tableNames = GlobalSettings.tableNames.split(",");
		
		// Batch size is the sum over tables: one record for a table keyed by a single part,
		// numRecordsPerResource otherwise, matching how many requests the inner loop fills.
		int numRecordsPerPut = 0;
		for (String tableName : tableNames) {
			int numRecords = GlobalSettings.numRecordsPerResource;
			if(Globals.tableObjectModel.get(tableName).resourceKeys.size() == 1) {
				numRecords = 1;
			}
			numRecordsPerPut += numRecords;
		}
		
		for (long i = 0; i < _numRequests; i++) {
			WorkRequest[] request = new WorkRequest[numRecordsPerPut];
			int reqCount = 0;
			for (String tableName : tableNames) {
				for (int j=1; j<= GlobalSettings.numRecordsPerResource; j++) {
					// Build the resource key parts for the current request.
					String[] resourceKeyParts = new String[Globals.tableObjectModel.get(tableName).resourceKeys.size()];
					// For startResourceKey 1, i 4 and three records per resource on a two-part
					// table, the keys are [5,1], [5,2] and [5,3]; any parts past the second are
					// "1".
					resourceKeyParts[0] = String.valueOf(GlobalSettings.startResourceKey + i);
					if (resourceKeyParts.length > 1) {
						resourceKeyParts[1] = String.valueOf(j);
					}
					for (int k=2; k< resourceKeyParts.length; k++) {
						resourceKeyParts[k] = "1";
					}				
					
					// Add a new Work request to the work queue.
					if (_updateOnly) {
						request[reqCount++] = new UpdateWorkRequest(resourceKeyParts, tableName);
					} else if (_deleteOnly) {
						request[reqCount++] = new DeleteWorkRequest(resourceKeyParts, tableName);
					} else {
						request[reqCount++] = new PutWorkRequest(resourceKeyParts, tableName);
					}				
					// Stop if all the record keys have been set already.
					if ( resourceKeyParts.length ==1)
						break;
				}
			}

			// Constructed all the tables. Add them to work queue.
			try {
				GlobalSettings.workQueue.put(request);
				// Update and delete chances are tried only after the put batch is queued, and only
				// in put mode.
				if (!_updateOnly && !_deleteOnly) {
					if (_updateToInsertRatioPercent > 0  ) {
						addUpdateDelete(UpdateOrDelete.UPDATE, i);
					}
					if (_deleteToInsertRatioPercent > 0 ) {
						addUpdateDelete(UpdateOrDelete.DELETE, i);						
					}
				}
				// Records the last resource key whose batch was queued; an interrupted put skips
				// this update.
				GlobalSettings.endResourceKey = String.valueOf(GlobalSettings.startResourceKey + i);
			} catch (InterruptedException e) {
				// An interrupted put counts as an error but the loop goes on to the next key.
				GlobalSettings.incrementErrorCount();
				e.printStackTrace();
			}

			// Are we done yet?
			if (GlobalSettings.stopProducer) {
				break;
			}
		}
	}
}
