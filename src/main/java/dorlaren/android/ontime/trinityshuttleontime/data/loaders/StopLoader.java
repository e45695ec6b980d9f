/*
 * Loads stops for the routes queued in ScheduleData, plus vehicle positions, while the
 * stop-loading dialog shows progress. It launches one RouteStopLoader for each queued route whose
 * stops are not yet loaded, plus one VehiclePositionLoader. It then waits on its monitor until the
 * synchronized pendingRequestCompleted has counted every sub-task back. With an empty queue it
 * does no work, but onPostExecute still reports completion to the activity.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONException;

import dorlaren.android.ontime.trinityshuttleontime.OnTimeActivity;
import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.FatalException;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;

public class StopLoader extends BackgroundActivityLoader {
	
	/**
	 * Set in onPostExecute so that setActivity can report to an activity attached later.
	 */
	private boolean completed;
    /**
     * Only written and read through its accessors in this class.
     */
    private boolean reclaimed = false;
    private Throwable error;
    private int pendingRequests = 0;
    private double currentStep = 0;
    private double totalSteps = 0;
    
    public StopLoader(OnTimeActivity activity) {
    	this.activity = activity;
    }
    
    /**
     * FatalException and JSONException count as fatal; hasError covers any stored error.
     */
    public boolean hasFatalException() {
    	return (error != null && (error instanceof FatalException || error instanceof JSONException));
    }
    
    public boolean hasError() {
    	return error != null;
    }
    
    public boolean hasAuthorizationException() {
    	return (error != null && error instanceof HTTPForbiddenAccessException);
    }
	
    @Override
    protected void onPreExecute() {
    	// Runs on the main thread before doInBackground.
    	activity.showDialog(OnTimeActivity.STOP_LOADING_DIALOG);
    }
    
	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(OnTimeActivity... params) {
		// The total is taken before the loop removes launched routes, so it counts every queued
		// route, including ones whose stops are already loaded and which launch nothing.
		if (ScheduleData.getPendingAdds().size() > 0) {
			// Three steps per pending add and three for the vehicle positions, each advanced as its
			// request finishes, plus one final step; 2 pending adds give 10.
			totalSteps = ((ScheduleData.getPendingAdds().size() * 3) + 4);
            currentStep = 0;
			try {
				
				Iterator<Integer> i = ScheduleData.getPendingAdds().iterator();
				while (i.hasNext()) {
					Integer routeIndex = i.next();
					// Already-loaded routes stay queued; launched ones are removed through the
					// iterator.
					if (!ScheduleData.stopsLoadedForRoute[routeIndex]) {
						synchronized (this) {
							// Counted before the launch, so the callback's decrement cannot come
							// first.
							pendingRequests++;
						}
						// From Honeycomb on, plain execute is serial, so sub-tasks run on the
						// thread pool alongside this waiting task.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				        	new RouteStopLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, routeIndex);
				        } else {
				        	new RouteStopLoader().execute(this, routeIndex);
				        }
						i.remove();
					}
				}
			
				synchronized (this) {
					pendingRequests++;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	new VehiclePositionLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		        } else {
		        	new VehiclePositionLoader().execute(this);
		        }
				// wait for our pending requests to finish
	            // we are working in a background thread here, so this will not result in an 'Application Not Responding' message 
	            synchronized (this) {
		            // Checking the count and waiting under one lock keeps a notify from being
		            // missed; the wait is skipped if everything has already reported.
		            if (pendingRequests > 0) {
		            	try {
		            		this.wait();
		            	} catch (InterruptedException e) {
		            	}
		            }
				}
			} catch (Exception e) {
				error = e;
			}
			// The final step runs even after an error; with 2 queued routes both launched, 3+3+3
			// then 1 reaches 10 of 10.
			currentStep = incrementPercent(currentStep, totalSteps, 1);
		}
		
		return null;
	}
	
	private double incrementPercent(double currentStep, double totalSteps, int increment) {
		currentStep = currentStep + increment;
		if (activity != null) {
			// Called on the worker thread here and on the main thread from
			// pendingRequestCompleted.
			activity.setStopDialogPercent((int) (currentStep / totalSteps * 100));
		}
		return currentStep;
	}

	@Override
	protected void onPostExecute(Void result) {
		completed = true;
		notifyActivityTaskCompleted();
		
	}
	
	/**
	 * If the task already finished, the newly attached activity is notified at once.
	 */
	public void setActivity(OnTimeActivity activity) {
		this.activity = activity;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}
	
	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.onStopLoaderTaskCompleted();
		}
	}
	
	public boolean isReclaimed() {
		return reclaimed;
	}
	
	public void setReclaimed(boolean reclaimed) {
		this.reclaimed = reclaimed;
	}
	
	public Throwable getError() {
		return this.error;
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
