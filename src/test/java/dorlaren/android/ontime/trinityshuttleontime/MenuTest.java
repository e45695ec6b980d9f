/*
 * Drives the map screen's options menu for client 101 through a real menu built by PopupMenu. It
 * toggles the location overlay and offline mode, opens the about dialog, and changes the client.
 * The client change feeds a result for client 102 back to the screen. It then checks the reloaded
 * single route, the stored client id, and that the saved centre latitude was removed. select calls
 * the activity's item handler directly and runs the main looper, so toasts and dialogs exist
 * before the checks.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

/** The options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends TestApp {

	@Test
	public void menuTogglesLocationShowsAboutAndChangesClient() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		// A real MenuBuilder, as Android gives: its findItem also searches the Map mode submenu.
		Menu menu = new PopupMenu(activity, activity.getMapView()).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onPrepareOptionsMenu(menu);
		MyLocationOverlay location = (MyLocationOverlay) MapScreenTest.overlay(activity.getMapView(), MyLocationOverlay.class);
		assertTrue(location.isMyLocationEnabled());

		// findItem gives null when no item has that id, which select turns into a failed assertion
		// rather than a silent pass.
		select(activity, menu.findItem(MyLocationOverlay.MENU_MY_LOCATION + 5));
		assertEquals("Hiding your location", ShadowToast.getTextOfLatestToast());
		assertFalse(location.isMyLocationEnabled());

		select(activity, menu.findItem(TilesOverlay.MENU_OFFLINE + 5));
		assertEquals("Offline mode", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getMapView().useDataConnection());
		// Picking the same item again switches back, and its toast says so.
		select(activity, menu.findItem(TilesOverlay.MENU_OFFLINE + 5));
		assertEquals("Online mode", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getMapView().useDataConnection());

		select(activity, menu.findItem(3));
		assertEquals(activity.getString(R.string.about_message), TestApp.message(TestApp.shownDialog()));

		// A saved centre latitude is stored before the change so that its removal by the new
		// client's load can be seen.
		TestApp.prefs().edit().putInt("centerLat", 42330000).commit();
		select(activity, menu.findItem(4));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ClientLocationActivity.class.getName(), request.intent.getComponent().getClassName());
		// Robolectric delivers no activity result itself; this is the picker's answer of client
		// 102.
		shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().putExtra("clientID", 102L));
		// Exactly one route name shows that client 102's data replaced that of client 101.
		assertTrue(Host.runUntil(() -> ScheduleData.isInitialized() && ScheduleData.getRouteNames().length == 1, 20000));
		assertEquals("5 - Hospital Link", ScheduleData.getRouteNames()[0]);
		assertEquals("Hospital Link", RoutesAndStopsTest.title(activity));
		assertEquals(102L, TestApp.prefs().getLong("clientID", 0));
		assertFalse(TestApp.prefs().contains("centerLat"));
	}

	static void select(OnTimeActivity activity, MenuItem item) {
		assertNotNull(item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		// Runs work posted to the main thread, so a toast or dialog exists when the caller checks.
		ShadowLooper.idleMainLooper();
	}
}
