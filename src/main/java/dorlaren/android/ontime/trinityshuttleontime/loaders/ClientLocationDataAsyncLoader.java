package dorlaren.android.ontime.trinityshuttleontime.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.json.JSONException;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.shared.ClientLocation;

/**
 * Loads client locations off the main thread and caches the last result, so a restart redelivers
 * it without reloading.
 */
public class ClientLocationDataAsyncLoader extends AsyncTaskLoader<List<ClientLocation>> {

	private Throwable error = null;
	private List<ClientLocation> mClientLocations;

	public ClientLocationDataAsyncLoader(Context context) {
		super(context);
	}

	@Override
	public List<ClientLocation> loadInBackground() {

		List<ClientLocation> clientLocations = null;
		setError(null);

		try {
			// Any exception is kept in error and null is returned. Callers see a failure as a null
			// list and can inspect getError.
			clientLocations = ScheduleData.loadClientLocations();
		} catch (Exception e) {
			setError(e);
		}
		return clientLocations;
	}

	@Override
	public void deliverResult(List<ClientLocation> clientLocations) {
		if (isReset()) {
			// An async query came in while the loader is reset
			onReleaseResources(clientLocations);
		} else {
			// The old list is held until the new one has been delivered, so it is released only
			// after consumers have switched.
			List<ClientLocation> oldClientLocations = mClientLocations;
			mClientLocations = clientLocations;

			if (isStarted()) {
				super.deliverResult(clientLocations);
			}

			// The same list can be redelivered from onStartLoading and must not be released then.
			if (oldClientLocations != null && oldClientLocations != clientLocations) {
				onReleaseResources(oldClientLocations);
			}
		}
	}

	@Override
	protected void onStartLoading() {
		if (mClientLocations != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mClientLocations);
		}

		// A failed load leaves mClientLocations null, so every start retries.
		if (takeContentChanged() || mClientLocations == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}


	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with the
		// client locations if needed
		if (mClientLocations != null) {
			onReleaseResources(mClientLocations);
			mClientLocations = null;
		}
	}

	@Override
	public void onCanceled(List<ClientLocation> data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with the
		// client locations if needed
		onReleaseResources(data);
	}

	/**
	 * Helper method to take care of releasing resources associated
	 * with an actively loaded data set
	 */
	protected void onReleaseResources(List<ClientLocation> data) {
		// Do nothing
	}


	/**
	 * Only a JSONException counts as fatal. Any other stored error returns false.
	 */
	public boolean hasFatalException() {
		boolean fatalException = false;

		if (error != null) {
			if (error instanceof JSONException) {
				fatalException = true;
			}
		}
		return fatalException;
	}

	/* Getters/Setters */

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
}
