/*
 * Refreshes the stop schedules for one route id on a worker thread while the refresh dialog is
 * shown. Any exception is kept for the error queries. onPostExecute reports completion through
 * onStopRefreshDataLoaderTaskCompleted, and setActivity repeats that report to an activity
 * attached after completion.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONException;

import dorlaren.android.ontime.trinityshuttleontime.OnTimeActivity;
import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;

public class StopRefreshLoader extends AsyncTask<Uri, Void, Void> {
	
	private OnTimeActivity activity;
	private boolean completed;
    private Throwable error;
    /**
     * Fixed at construction and resolved to a route through getRouteById only when doInBackground
     * runs.
     */
    private Integer routeId;
    
    public StopRefreshLoader(OnTimeActivity activity, Integer routeId) {
    	this.activity = activity;
    	this.routeId = routeId;
    }
	
    public boolean hasError() {
    	return error != null;
    }
    
    /**
     * Only JSONException counts as fatal here; HTTPForbiddenAccessException is reported by
     * hasAuthorizationException.
     */
    public boolean hasFatalException() {
    	return (error != null && error instanceof JSONException);
    }
    
    public boolean hasAuthorizationException() {
    	return (error != null && error instanceof HTTPForbiddenAccessException);
    }
    
    @Override
    protected void onPreExecute() {
    	activity.showDialog(OnTimeActivity.STOP_REFRESH_DIALOG);
    }
    
	@Override
	protected Void doInBackground(Uri... params) {
        try {
        	// The lookup and the refresh share one try, so a failure in either is stored as the
        	// error.
        	ScheduleData.refreshStopSchedulesForRoute(ScheduleData.getRouteById(routeId));
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		completed = true;
		notifyActivityTaskCompleted();
	}
	
	/**
	 * Passing null detaches; a finished task notifies the new activity straight away.
	 */
	public void setActivity(OnTimeActivity activity) {
		this.activity = activity;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}
	
	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.onStopRefreshDataLoaderTaskCompleted();
		}
	}
	
	public Throwable getError() {
		return this.error;
	}
	
	/**
	 * Replaces any stored error, which changes what hasError and the other queries return.
	 */
	public void setError(Throwable error) {
		this.error = error;
	}
	
	public Integer getRouteId() {
		return routeId;
	}

}
