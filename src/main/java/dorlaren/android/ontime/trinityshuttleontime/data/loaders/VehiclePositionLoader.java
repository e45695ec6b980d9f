/*
 * Loads vehicle positions on a worker thread, keeping any exception. It then reports an increment
 * of 1 and the error to the launching loader on the main thread.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.os.AsyncTask;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

public class VehiclePositionLoader extends AsyncTask<Object, Void, Integer> {

	BackgroundActivityLoader backgroundActivityLoader = null;
	private Throwable error;
	
	@Override
	protected Integer doInBackground(Object... params) {
		// The first parameter must be the launching loader, which receives the report in
		// onPostExecute.
		backgroundActivityLoader = (BackgroundActivityLoader) params[0];
		try {
			ScheduleData.loadVehiclePositions();
		} catch (Exception e) {
			error = e;
		}
		return 1;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		backgroundActivityLoader.pendingRequestCompleted(result, error);
	}

}
