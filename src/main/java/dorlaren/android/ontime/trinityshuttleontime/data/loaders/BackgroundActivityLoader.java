/*
 * Base for loaders that launch sub-tasks, which report back through pendingRequestCompleted with a
 * step increment and any error.
 */
package dorlaren.android.ontime.trinityshuttleontime.data.loaders;

import android.os.AsyncTask;

import dorlaren.android.ontime.trinityshuttleontime.OnTimeActivity;

public abstract class BackgroundActivityLoader extends AsyncTask<OnTimeActivity, Void, Void> {

	protected OnTimeActivity activity;
	
	abstract void pendingRequestCompleted(int increment, Throwable error);
	
}
