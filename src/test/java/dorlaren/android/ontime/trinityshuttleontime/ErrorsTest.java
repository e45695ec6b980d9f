/*
 * Drives the map screen under Robolectric into its two failure dialogs. One test changes the
 * served user so the server refuses the app, waits for the authorization message, and checks that
 * confirming it starts FinActivity and finishes the screen. The other aims the client at a port
 * with nothing listening and waits for the connection message. It then restores the server and
 * checks that the dialog's negative button retries and loads the routes. Before each test client
 * 101 is stored in the preferences.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;

/** A refused user and an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends TestApp {

	@Before
	public void storeClient() {
		TestApp.prefs().edit().putLong("clientID", 101).commit();
	}

	@Test
	public void refusedUserLeavesThroughFinActivity() throws Exception {
		// With the user text changed in the served data the server no longer accepts the app's
		// user, which get reports as HTTPForbiddenAccessException.
		TestApp.editData(s -> s.replace("\"user\": \"shuttleuser\"", "\"user\": \"someone else\""));
		OnTimeActivity activity = TestApp.track(Robolectric.buildActivity(OnTimeActivity.class)).setup().get();
		assertTrue(Host.runUntil(() -> TestApp.shownDialog() != null && TestApp.message(TestApp.shownDialog())
				.equals(activity.getString(R.string.application_auth_error_message)), 20000));
		TestApp.click(TestApp.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreachableServerOffersToTryAgain() throws Exception {
		String server = SimpleNetworkUtilities.getServerUrl();
		int closedPort;
		// Port 0 lets the system pick a free port; closing the socket at once leaves it with no
		// listener, so a connect there is refused quickly rather than timing out.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, "http://localhost:" + closedPort + "/");
		OnTimeActivity activity = TestApp.track(Robolectric.buildActivity(OnTimeActivity.class)).setup().get();
		assertTrue(Host.runUntil(() -> TestApp.shownDialog() != null && TestApp.message(TestApp.shownDialog())
				.equals(activity.getString(R.string.server_connection_error_message)), 20000));
		AlertDialog failure = TestApp.shownDialog();

		// Restored before the click, so the retry reaches the working server; restoring it after
		// would make the retry fail again.
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, server);
		TestApp.click(failure.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(Host.runUntil(ScheduleData::isInitialized, 20000));
		assertEquals("All Routes", RoutesAndStopsTest.title(activity));
	}
}
