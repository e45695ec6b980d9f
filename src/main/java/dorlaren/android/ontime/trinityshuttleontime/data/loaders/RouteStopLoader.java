/*
 * Loads and adds the stops for one route offset on a worker thread, keeping any exception.
 * onPostExecute then reports to the launching loader on the main thread, so that loader's pending
 * count falls even when loading fails.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.os.AsyncTask;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

public class RouteStopLoader extends AsyncTask<Object, Void, Integer> {
	
	BackgroundActivityLoader backgroundActivityLoader = null;
	private Throwable error;
	
	@Override
	protected Integer doInBackground(Object... params) {
		// params must be the waiting loader, then an Integer route offset.
		backgroundActivityLoader = (BackgroundActivityLoader) params[0];
		Integer routeOffset = (Integer) params[1];
		try {
			// If loading throws, addStopsForRoute is skipped.
			ScheduleData.loadStopsForRoute(routeOffset);
			ScheduleData.addStopsForRoute(routeOffset);
		} catch (Exception e) {
			error = e;
		}
		return routeOffset;
	}
	
	@Override
	protected void onPostExecute(Integer routeOffset) {
		backgroundActivityLoader.pendingRequestCompleted(3, error);
	}

}
