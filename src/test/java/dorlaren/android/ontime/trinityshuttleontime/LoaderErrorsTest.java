/*
 * Checks how each loader sorts each of four error kinds. Index by index the expected answers are:
 * FatalException and JSONException are fatal for DataLoader and StopLoader. For StopRefreshLoader
 * and ClientLocationDataAsyncLoader only the JSON error is fatal. Only the 403 kind counts as a
 * refusal. A ServerConnectionException is never fatal and, where that is checked, never a refusal.
 * The map screen for client 101 is loaded first to give the loaders an activity.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dorlaren.android.ontime.trinityshuttleontime.data.loaders.DataLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopRefreshLoader;
import dorlaren.android.ontime.trinityshuttleontime.loaders.ClientLocationDataAsyncLoader;
import dorlaren.android.ontime.trinityshuttleontime.remote.FatalException;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.trinityshuttleontime.remote.ServerConnectionException;

/** Which failures each loader treats as fatal (the app stops) or as a refusal (the authorization dialog). */
@RunWith(RobolectricTestRunner.class)
public class LoaderErrorsTest extends TestApp {

	/**
	 * The order is part of the test: the assertions compare against i < 2, i == 1 and i == 2, so
	 * reordering these changes what each loader is expected to do.
	 */
	private static final Throwable[] ERRORS = { new FatalException("f"), new JSONException("j"),
			new HTTPForbiddenAccessException("h"), new ServerConnectionException("s") };

	@Test
	public void loadersClassifyTheirErrors() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		for (int i = 0; i < ERRORS.length; i++) {
			DataLoader data = new DataLoader(activity);
			data.setError(ERRORS[i]);
			assertEquals(i < 2, data.hasFatalException());
			assertEquals(i == 2, data.hasAuthorizationException());

			StopLoader stops = new StopLoader(activity);
			// StopLoader gets its error by reflection on a field named "error", so renaming that
			// field breaks this test.
			ReflectionHelpers.setField(stops, "error", ERRORS[i]);
			assertTrue(stops.hasError());
			assertEquals(i < 2, stops.hasFatalException());
			assertEquals(i == 2, stops.hasAuthorizationException());

			StopRefreshLoader refresh = new StopRefreshLoader(activity, 11);
			refresh.setError(ERRORS[i]);
			assertTrue(refresh.hasError());
			assertEquals(i == 1, refresh.hasFatalException());
			assertEquals(i == 2, refresh.hasAuthorizationException());

			// Built on the application rather than the activity, and only its fatal check is
			// asserted.
			ClientLocationDataAsyncLoader clients = new ClientLocationDataAsyncLoader(RuntimeEnvironment.getApplication());
			clients.setError(ERRORS[i]);
			assertEquals(i == 1, clients.hasFatalException());
		}
	}
}
