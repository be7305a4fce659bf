package com.linkedin.espresso.tools.DataGeneratorValidator.Validator;

import com.linkedin.espresso.tools.DataGeneratorValidator.Common.GetWorkRequest;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.Globals;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.WorkRequest;

// This is a data producer object that generates work requests for GET operations, and inserts them in to the shared work queue.
public class GetRequestGeneratorThread implements Runnable {
	Globals GlobalSettings;

	public GetRequestGeneratorThread(Globals GlobalSettings) {
		this.GlobalSettings= GlobalSettings;
	}
	
	public void run() {
		String[] tableNames = GlobalSettings.tableNames.split(",");
		for (int i = 0; i < GlobalSettings.numberOfGetRequests; i++) {
			// Build the work requests for the current GET request.
			WorkRequest[] req = new WorkRequest[(tableNames.length) * GlobalSettings.numRecordsPerResource];
			int reqCount = 0;
			for (String tableName : tableNames) {
				for (int j=1; j<= GlobalSettings.numRecordsPerResource; j++) {
					String[] resourceKeyParts = new String[Globals.tableObjectModel.get(tableName).resourceKeys.size()];
					// Uses the same key layout as the generator: part 0 is the resource key, part
					// 1 the 1-based record index.
					resourceKeyParts[0] = String.valueOf(GlobalSettings.startResourceKey + i);
					if (resourceKeyParts.length > 1) {
						resourceKeyParts[1] = String.valueOf(j);
					}

					// Add a new Work request to the work queue.
					req[reqCount++] = new GetWorkRequest(resourceKeyParts, tableName);
				}
			}

			try {
				GlobalSettings.workQueue.put(req);
			} catch (InterruptedException e) {
				GlobalSettings.incrementErrorCount();
				e.printStackTrace();
			}	
		}
		
	}
}
