/*
 * Exercises the map screen's Routes and Stops buttons as a user would. Each step clicks a view or
 * a dialog item through TestApp, which runs the main looper and returns the dialog then on top, so
 * one step's result feeds the next call. The map screen is started for client 101 once
 * ScheduleData is initialized. Assertions then read ScheduleData's static state (selections,
 * overlays, stop names) and the messages of the dialogs shown. Stop times, the two-minute refresh
 * rule and the navigation intent are checked the same way.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;

/** The Routes and Stops buttons, a tap on a stop, fresh stop times and directions. */
@RunWith(RobolectricTestRunner.class)
public class RoutesAndStopsTest extends TestApp {

	@Test
	public void selectingARouteLoadsItsStopsAndRecentres() throws Exception {
		// With Route_12 stored as false, dialog item 1 starts unchecked, so choosing it checks it,
		// and the stored key must turn true.
		TestApp.prefs().edit().putBoolean("Route_12", false).commit();
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		AlertDialog routes = TestApp.click(activity.findViewById(R.id.routes));
		// Choosing only toggles the checkbox; the change takes effect with the positive button.
		TestApp.choose(routes, 1);
		TestApp.click(routes.getButton(DialogInterface.BUTTON_POSITIVE));
		// The title changes only after the route's stops load in the background, so the looper
		// runs until it reads "All Routes".
		assertTrue(Host.runUntil(() -> "All Routes".equals(title(activity)), 20000));
		assertTrue(Arrays.asList(ScheduleData.getStopNames()).contains("Park and Ride"));
		assertTrue(ScheduleData.getRouteOverlays()[1].isVisible());
		assertTrue(TestApp.prefs().getBoolean("Route_12", false));
		assertEquals(42.29, activity.getMapView().getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(-83.36, activity.getMapView().getMapCenter().getLongitudeE6() / 1e6, 0.001);
	}

	@Test
	public void deselectingHidesARouteAndCancelChangesNothing() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		AlertDialog routes = TestApp.click(activity.findViewById(R.id.routes));
		// With no stored choice every route starts selected, so choosing item 0 clears it. Its
		// overlay is hidden, and the five stops of the other two routes remain.
		TestApp.choose(routes, 0);
		TestApp.click(routes.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(ScheduleData.getRouteOverlays()[0].isVisible());
		assertEquals(Arrays.asList("Airport Road", "Library", "Park and Ride", "Science Hall", "Union Station"),
				Arrays.asList(ScheduleData.getStopNames()));
		assertEquals("Multiple Routes", title(activity));

		routes = TestApp.click(activity.findViewById(R.id.routes));
		TestApp.choose(routes, 2);
		// Cancel drops the pending toggle of item 2, so the selections stay false, true, true.
		TestApp.click(routes.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertArrayEquals(new boolean[] { false, true, true }, ScheduleData.getRouteSelections());
		assertEquals(5, ScheduleData.getStopNames().length);
	}

	@Test
	public void stopsButtonNeedsARoute() throws Exception {
		// With all three route keys false, no route is selected and the Stops button shows a
		// message instead of the stop list.
		TestApp.prefs().edit().putBoolean("Route_11", false).putBoolean("Route_12", false)
				.putBoolean("Route_13", false).commit();
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		assertEquals("Please select a route first.", TestApp.message(TestApp.click(activity.findViewById(R.id.stops))));
	}

	@Test
	public void stopLeadsThroughRouteAndDirectionToItsTimes() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		AlertDialog routeChoice = pickStop(activity, "Union Station");
		// Union Station lies on two routes, so a route chooser comes first. Library lies on Campus
		// Loop alone and goes straight to the direction chooser.
		java.util.List<CharSequence> routes = Arrays.asList(shadowOf(routeChoice).getItems());
		assertEquals(2, routes.size());
		assertTrue(routes.contains("Express") && routes.contains("Campus Loop"));
		AlertDialog times = TestApp.choose(routeChoice, routes.indexOf("Express"));
		// After Express is chosen no direction chooser appears; the times follow at once, with
		// WEST in the stop line.
		assertTrue(TestApp.message(times).startsWith("Route:\nExpress\n\nStop:\nUnion Station (WEST)\n\nDepartures:\n"));
		TestApp.click(times.getButton(DialogInterface.BUTTON_NEGATIVE));

		AlertDialog directions = pickStop(activity, "Library");
		assertEquals(Arrays.asList("NORTH", "SOUTH"), Arrays.asList(shadowOf(directions).getItems()));
		TestApp.choose(directions, 1);
		// getGlnsMap is keyed by route id, 11 being Campus Loop, with one entry per direction;
		// index 1 is SOUTH, matching the item chosen above.
		GeoLocatedNameAndExternalSystemId south = stop("Library").getGlnsMap().get(11).get(1);
		assertEquals("Route:\nCampus Loop\n\nStop:\nLibrary (SOUTH)\n\nDepartures:\n" + south.getFormattedSchedule(),
				TestApp.message(TestApp.shownDialog()));
	}

	@Test
	public void tapOnAStopShowsItsTimes() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		MapView map = activity.getMapView();
		// Centres the map on Science Hall (42.32, -83.2, as in the navigation URIs below). The map
		// is drawn once so that the overlays are laid out before the tap.
		map.getController().setCenter(new GeoPoint(42.32, -83.2));
		map.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.getWidth(), map.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		// A down and an up at the same point, 50 ms apart, form a single tap. Idling the looper
		// for a second lets the gesture detector confirm it once its double-tap wait has passed.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(TestApp.message(TestApp.shownDialog()).startsWith("Route:\nCampus Loop\n\nStop:\nScience Hall\n\n"));
	}

	@Test
	public void timesOlderThanTwoMinutesAreFetchedAgain() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		GeoLocatedNameAndExternalSystemId scienceHall = stop("Science Hall").getGlnsMap().get(11).get(0);
		// the timer's first tick refreshes all schedules; let it pass
		Date loaded = scienceHall.getLastUpdate();
		// The check is by reference, since a tick installs a new Date; the return value is
		// ignored.
		Host.runUntil(() -> scienceHall.getLastUpdate() != loaded, 3000);

		// At 110 seconds the times are under two minutes old, so the cached times are shown and
		// the same Date object stays in place.
		Date recent = new Date(System.currentTimeMillis() - 110 * 1000);
		scienceHall.setLastUpdate(recent);
		assertTrue(TestApp.message(pickStop(activity, "Science Hall")).startsWith("Route:"));
		assertSame(recent, scienceHall.getLastUpdate());
		TestApp.click(TestApp.shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE));

		// At 130 seconds the times are fetched again. The new lastUpdate must be over 120 seconds
		// past the old one, that is near now, and the message must end with the new schedule.
		Date old = new Date(System.currentTimeMillis() - 130 * 1000);
		scienceHall.setLastUpdate(old);
		pickStop(activity, "Science Hall");
		assertTrue(Host.runUntil(() -> TestApp.message(TestApp.shownDialog()).startsWith("Route:"), 10000));
		assertTrue(scienceHall.getLastUpdate().getTime() > old.getTime() + 120 * 1000);
		assertTrue(TestApp.message(TestApp.shownDialog()).endsWith(scienceHall.getFormattedSchedule()));
	}

	@Test
	public void directionsToAStopSendTheNavigationIntent() throws Exception {
		// Registers a handler for a google.navigation VIEW intent so the package manager reports
		// one.
		ResolveInfo navigation = new ResolveInfo();
		navigation.activityInfo = new ActivityInfo();
		navigation.activityInfo.packageName = "navigation.app";
		navigation.activityInfo.name = "Navigate";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=40.193117828,-85.387476220")), navigation);
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		// Walking appends &mode=w to the latitude,longitude pair, while driving sends the bare
		// pair.
		String[] expected = { "google.navigation:ll=42.32,-83.2&mode=w", "google.navigation:ll=42.32,-83.2" };
		for (int choice = 0; choice < 2; choice++) {
			// The positive button of the stop's times dialog opens the travel-mode chooser.
			AlertDialog mode = TestApp.click(pickStop(activity, "Science Hall").getButton(DialogInterface.BUTTON_POSITIVE));
			assertEquals(Arrays.asList("Walking", "Driving"), Arrays.asList(shadowOf(mode).getItems()));
			TestApp.choose(mode, choice);
			assertEquals(Uri.parse(expected[choice]), shadowOf(activity).getNextStartedActivity().getData());
		}
	}

	/** Opens the stop chooser and picks the stop; gives the dialog that follows. */
	static AlertDialog pickStop(OnTimeActivity activity, String name) {
		AlertDialog stops = TestApp.click(activity.findViewById(R.id.stops));
		// The stop chooser lists getStopNames in order, so the index of the name there is the item
		// to click; an unknown name gives -1.
		return TestApp.choose(stops, Arrays.asList(ScheduleData.getStopNames()).indexOf(name));
	}

	static GeoLocatedStop stop(String name) {
		// A linear search by name that returns null when no stop matches.
		for (GeoLocatedStop stop : ScheduleData.getGeoLocatedStops()) {
			if (stop.getName().equals(name)) {
				return stop;
			}
		}
		return null;
	}

	static String title(OnTimeActivity activity) {
		return ((TextView) activity.findViewById(R.id.routeTitle)).getText().toString();
	}
}
