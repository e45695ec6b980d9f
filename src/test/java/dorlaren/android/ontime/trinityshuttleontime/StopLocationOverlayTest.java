/*
 * Checks how StopLocationOverlay picks a stop for a tap. Every stop's screen position is
 * overwritten relative to the tap point, most of them far away and a few close. The test then
 * reads the overlay's return value and the dialog it shows. The first layout has stops in reach;
 * the second has none.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.overlays.StopLocationOverlay;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;

/** A tap picks the stop nearest to it within 50 pixels on each axis. */
@RunWith(RobolectricTestRunner.class)
public class StopLocationOverlayTest extends TestApp {

	@Test
	public void tapPicksTheNearestStopInReach() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		MapView map = activity.getMapView();
		StopLocationOverlay overlay = new StopLocationOverlay(activity, activity.getmResourceProxy(),
				ScheduleData.getGeoLocatedStops());
		Point tap = new Point();
		// Turns the touch pixel (100,100) into the coordinate space of the stops' screen
		// coordinates.
		map.getProjection().fromMapPixels(100, 100, tap);
		for (GeoLocatedStop stop : ScheduleData.getGeoLocatedStops()) {
			// An offset of 500 on both axes puts every other stop out of reach.
			stop.getScreenCoords().set(tap.x + 500, tap.y + 500);
		}
		place("Civic Center", tap, 10, 30);
		// Science Hall's offsets add up to 35, against 40 for Civic Center, so it wins even though
		// Civic Center is nearer in a straight line. Mall, at 50, is out of reach.
		place("Science Hall", tap, 35, 0);
		place("Mall", tap, 50, 0);
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);

		assertTrue(overlay.onSingleTapConfirmed(event, map));
		ShadowLooper.idleMainLooper();
		assertTrue(TestApp.message(TestApp.shownDialog()).contains("Stop:\nScience Hall\n"));
		TestApp.shownDialog().cancel();

		// Each stop is now 50 or more pixels away on at least one axis, so the tap finds nothing
		// and returns false.
		place("Science Hall", tap, 0, 50);
		place("Civic Center", tap, -49, 60);
		assertFalse(overlay.onSingleTapConfirmed(event, map));
	}

	private static void place(String name, Point tap, int dx, int dy) {
		RoutesAndStopsTest.stop(name).getScreenCoords().set(tap.x + dx, tap.y + dy);
	}
}
