/*
 * Loads the initial schedule data on a worker thread while the loading dialog shows a percentage.
 * doInBackground loads the basic routes and builds their overlays, then marks the routes selected
 * in preferences. It starts one RouteStopLoader for each queued route whose stops are not yet
 * loaded, plus one VehiclePositionLoader, and blocks on this object's monitor until every sub-task
 * has reported. Sub-tasks report through the synchronized pendingRequestCompleted, which shares
 * pendingRequests with the waiting thread. Completion reaches the activity in onPostExecute, or
 * later through setActivity if the activity was replaced before then.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONException;
import org.osmdroid.ResourceProxy;

import dorlaren.android.ontime.trinityshuttleontime.OnTimeActivity;
import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.FatalException;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;

public class DataLoader extends BackgroundActivityLoader {
	
    /**
     * Set in onPostExecute so that setActivity can hand the result to an activity attached after
     * the task finished.
     */
    private boolean completed;
    /**
     * Holds an exception from the load itself or from any sub-task; a later sub-task error
     * overwrites an earlier one.
     */
    private Throwable error;
    private SharedPreferences mPrefs;
    private ResourceProxy resourceProxy;
    /**
     * Sub-tasks launched but not yet reported; it is raised on the worker thread and lowered in
     * pendingRequestCompleted, always under this object's monitor.
     */
    private int pendingRequests = 0;
    private double currentStep = 0;
    private double totalSteps = 0;
    
    /**
     * Reads the preferences and resource proxy from the activity up front; doInBackground needs
     * them for route selection and overlay creation.
     */
    public DataLoader(OnTimeActivity activity) {
    	this.activity = activity;
    	mPrefs = activity.getmPrefs();
    	resourceProxy = activity.getmResourceProxy();
    }
    
    @Override
    protected void onPreExecute() {
    	// Runs on the main thread before doInBackground, so the dialog is up before any progress
    	// is reported to it.
    	activity.showDialog(OnTimeActivity.LOADING_DIALOG);
    }
    
    /**
     * Counts both FatalException and JSONException as fatal; any other stored error is not.
     */
    public boolean hasFatalException() {
    	return (error != null && (error instanceof FatalException || error instanceof JSONException));
    }
    
    public boolean hasAuthorizationException() {
    	return (error != null && error instanceof HTTPForbiddenAccessException);
    }
    
	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(OnTimeActivity... params) {
        try {
            // fetch basic route data
            ScheduleData.loadSimpleRoutes();
            
            int selectedRoutes = 0;
            // determine selected routes
            for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
                // A route with no stored preference defaults to true, so it counts as selected.
                if (mPrefs.getBoolean("Route_" + ScheduleData.routes[i].getOid(), true)) {
                	selectedRoutes++;
                }
            }
            
            // Three steps per selected route, three for the vehicle positions and three of its
            // own; with 2 selected routes totalSteps is 12 and the first report below shows 16%.
            totalSteps = (selectedRoutes * 3) + 6;
            currentStep = 1;
            currentStep = incrementPercent(currentStep, totalSteps, 1);
            
            // The overlays must exist before the loop below, because that loop makes the overlay
            // of each selected route visible.
            ScheduleData.createRouteOverlays(resourceProxy);
            for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
                // Copies each route's preference into the shared selection array; selected routes
                // are also queued through addSelectedRoute.
                ScheduleData.getRouteSelections()[i] = activity.getmPrefs()
                        .getBoolean("Route_" + ScheduleData.routes[i].getOid(), true);
                if (ScheduleData.getRouteSelections()[i]) {
                    ScheduleData.getRouteOverlays()[i].setVisible(true);

                    ScheduleData.addSelectedRoute(i);
                }
            }
            currentStep = incrementPercent(currentStep, totalSteps, 1);
            // When nothing is queued, no sub-task starts, pendingRequests stays at 0, and the wait
            // below is skipped.
            if (ScheduleData.getPendingAdds().size() > 0) {
                Iterator<Integer> i = ScheduleData.getPendingAdds().iterator();
            
                while (i.hasNext()) {
                    Integer routeIndex = i.next();
                    // Routes whose stops are already loaded stay in the queue; only launched ones
                    // are taken out, through the iterator so the loop is not disturbed.
                    if (!ScheduleData.stopsLoadedForRoute[routeIndex]) {
                    	// The count goes up before the launch, so the sub-task's decrement can
                    	// never come first.
                    	synchronized (this) {
                    		pendingRequests++;
                    	}
                        // From Honeycomb on, plain execute queues tasks on one serial executor, so
                        // the thread pool is named to let sub-tasks run while this task waits.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        	new RouteStopLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, routeIndex);
                        } else {
                        	new RouteStopLoader().execute(this, routeIndex);
                        }
                        i.remove();
                    }
                }
                // The vehicle-position request is counted like a route request and reports through
                // the same callback.
                synchronized (this) {
                    pendingRequests++;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new VehiclePositionLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                } else {
                    new VehiclePositionLoader().execute(this);
                }
            }
            // wait for our pending requests to finish
            // we are working in a background thread here, so this will not result in an 'Application Not Responding' message 
            synchronized (this) {
	            // The check and the wait are both under the lock, so a notify cannot slip in
	            // between; if every sub-task has already reported, the thread does not wait.
	            if (pendingRequests > 0) {
	            	try {
	            		// wait releases the monitor, letting the synchronized
	            		// pendingRequestCompleted run when sub-tasks finish on the main thread.
	            		this.wait();
	            	} catch (InterruptedException e) {
	            	}
	            }
			}
        } catch (Exception e) {
            error = e;
        }
        return null;
	}
	
	/**
	 * Returns the new step for the caller to store, and truncates the percent: step 3 of 12 shows
	 * 25.
	 */
	private double incrementPercent(double currentStep, double totalSteps, int increment) {
		currentStep = currentStep + increment;
		if (activity != null) {
			activity.setLoadDialogPercent((int) (currentStep / totalSteps * 100));
		}
		return currentStep;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Marks the data initialized only when no error was stored by the load or by any sub-task.
		completed = true;
		if (error == null) {
			ScheduleData.setInitialized(true);
		}
		notifyActivityTaskCompleted();
	}
	
	/**
	 * Reattaches a new activity; if the task already finished, the new activity is told at once,
	 * and null detaches without notifying.
	 */
	public void setActivity(OnTimeActivity activity) {
		this.activity = activity;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}
	
	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.onDataLoaderTaskCompleted();
		}
	}
	
	public Throwable getError() {
		return this.error;
	}
	
	public void setError(Throwable error) {
		this.error = error;
	}

	@Override
	public synchronized void pendingRequestCompleted(int increment, Throwable streamError) {
		if (streamError != null)
			error = streamError;	
		pendingRequests--;
		currentStep = incrementPercent(currentStep, totalSteps, 3);
		if (pendingRequests == 0) {
			this.notify();
		}
	}
	
}
