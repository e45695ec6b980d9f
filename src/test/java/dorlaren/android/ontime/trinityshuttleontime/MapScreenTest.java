/*
 * Exercises the map screen for client 101: its layout, a saved route choice, its overlays,
 * restoring centre and zoom after a restart, keeping the loaded data over a recreate, and the tile
 * source with its scroll limit. ScheduleData is used through static calls and the recreate test
 * expects the very same overlay array afterwards. turnWhileLoading holds the AsyncTasks an action
 * starts, recreates the activity, shows again the managed dialogs that were open and only then
 * runs the held work. The loaders thus finish against the new screen.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileCacheTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.overlays.CoachDirectedLocationOverlay;
import dorlaren.android.ontime.trinityshuttleontime.overlays.MultiPathOverlay;
import dorlaren.android.ontime.trinityshuttleontime.overlays.StopLocationOverlay;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedNameAndExternalSystemId;

/** The map screen loads, keeps its data over a rotation, and has its own tiles. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest extends TestApp {

	@Test
	public void mapScreenLoadsSavedRouteSelection() throws Exception {
		// A preference stored before the screen starts turns one route off; the selections, line
		// visibility, title and stop count below all follow from it.
		TestApp.prefs().edit().putBoolean("Route_12", false).commit();
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		MapView map = activity.getMapView();
		assertSame(map, ((RelativeLayout) activity.findViewById(R.id.mapView)).getChildAt(0));
		assertTrue(activity.findViewById(R.id.routes) instanceof Button);
		assertTrue(activity.findViewById(R.id.stops) instanceof Button);
		// The first dialog shown while loading must be a ProgressDialog.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

		// routes sort as Shopper Shuttle (unnumbered), 3 - Express, 12 - Campus Loop
		assertArrayEquals(new boolean[] { true, false, true }, ScheduleData.getRouteSelections());
		MultiPathOverlay[] lines = ScheduleData.getRouteOverlays();
		// An unselected route's line stays among the map's overlays and is only hidden, as the
		// next line checks.
		assertTrue(map.getOverlays().contains(lines[1]));
		assertTrue(lines[0].isVisible() && !lines[1].isVisible() && lines[2].isVisible());
		// With a route off the title reads "Multiple Routes", against "All Routes" when every
		// route is on in the next test.
		assertEquals("Multiple Routes", ((TextView) activity.findViewById(R.id.routeTitle)).getText().toString());
		StopLocationOverlay stops = (StopLocationOverlay) overlay(map, StopLocationOverlay.class);
		assertEquals(5, stops.getStops().size());
		assertFalse(ScheduleData.getGeoLocatedStops().toString().contains("Park and Ride"));
		CoachDirectedLocationOverlay vehicles = (CoachDirectedLocationOverlay) overlay(map, CoachDirectedLocationOverlay.class);
		assertEquals(3, vehicles.getVehicles().size());
		assertNotNull(ScheduleData.getStopNames());

		// the centre and zoom come back after a pause
		map.getController().setZoom(13);
		map.getController().setCenter(new GeoPoint(42.33, -83.2));
		// Zoom and centre are set just before stopping, so the new activity can only have them
		// from what the old one kept.
		stopAll();
		ActivityController<OnTimeActivity> again = TestApp.track(Robolectric.buildActivity(OnTimeActivity.class)).setup();
		MapView restored = again.get().getMapView();
		assertEquals(13, restored.getZoomLevel());
		// The centre comes back as integer microdegrees, so 42.33 is read as about 42330000 and
		// divided by 1e6; the 0.001 tolerance allows for rounding.
		assertEquals(42.33, restored.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(-83.2, restored.getMapCenter().getLongitudeE6() / 1e6, 0.001);
	}

	@Test
	public void rotationKeepsTheLoadedRoutes() throws Exception {
		ActivityController<OnTimeActivity> controller = TestApp.mapScreen(101);
		OnTimeActivity activity = controller.get();
		MultiPathOverlay[] lines = ScheduleData.getRouteOverlays();
		// recreate runs the whole destroy and create cycle, as a rotation does.
		controller.recreate();
		OnTimeActivity rotated = controller.get();
		assertNotSame(activity, rotated);
		// assertSame, not assertEquals: the routes must not have been loaded again.
		assertSame(lines, ScheduleData.getRouteOverlays());
		assertTrue(rotated.getMapView().getOverlays().contains(lines[0]));
		assertEquals("All Routes", ((TextView) rotated.findViewById(R.id.routeTitle)).getText().toString());
		// Seven stops with every route on, against five with one route off in the first test.
		assertEquals(7, ((StopLocationOverlay) overlay(rotated.getMapView(), StopLocationOverlay.class)).getStops().size());
	}

	@Test
	public void rotationKeepsRunningLoaders() throws Exception {
		TestApp.prefs().edit().putBoolean("Route_12", false).commit();
		ActivityController<OnTimeActivity> controller = TestApp.mapScreen(101);
		AlertDialog routes = TestApp.click(controller.get().findViewById(R.id.routes));
		// Choosing item 1 and confirming starts a reload; the wait for "All Routes" shows it
		// finished on the recreated screen.
		TestApp.choose(routes, 1);
		OnTimeActivity rotated = turnWhileLoading(controller, () -> TestApp.click(routes.getButton(DialogInterface.BUTTON_POSITIVE)));
		assertTrue(Host.runUntil(() -> "All Routes".equals(RoutesAndStopsTest.title(rotated)), 20000));
		assertEquals(7, ((StopLocationOverlay) overlay(rotated.getMapView(), StopLocationOverlay.class)).getStops().size());

		GeoLocatedNameAndExternalSystemId scienceHall = RoutesAndStopsTest.stop("Science Hall").getGlnsMap().get(11).get(0);
		// the new screen's first tick refreshes all schedules; let it pass
		Date loaded = scienceHall.getLastUpdate();
		// Compares references, so any new Date counts; the result is ignored and the wait lasts at
		// most 3 s.
		Host.runUntil(() -> scienceHall.getLastUpdate() != loaded, 3000);
		// Moved 130 s into the past before the pick; the end state must be the times dialog with
		// no refresh dialog left open.
		scienceHall.setLastUpdate(new Date(System.currentTimeMillis() - 130 * 1000));
		OnTimeActivity again = turnWhileLoading(controller, () -> RoutesAndStopsTest.pickStop(rotated, "Science Hall"));
		assertTrue(Host.runUntil(() -> shadowOf(again).getDialogById(OnTimeActivity.STOP_TIMES_DIALOG) != null, 10000));
		assertNull(shadowOf(again).getDialogById(OnTimeActivity.STOP_REFRESH_DIALOG));
	}

	/** The screen turns while the background work that the action starts has yet to run. */
	private static OnTimeActivity turnWhileLoading(ActivityController<OnTimeActivity> controller, Runnable action) {
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks started by the action are queued here instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		action.run();
		// Reset before the recreate so tasks started by the new screen run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		OnTimeActivity old = controller.get();
		OnTimeActivity turned = controller.recreate().get();
		// Android shows the old screen's managed dialogs again on the new one; Robolectric doesn't
		for (int id = 0; id <= OnTimeActivity.SERVER_CONNECTION_FAILURE_DIALOG_ID; id++) {
			if (shadowOf(old).getDialogById(id) != null && shadowOf(old).getDialogById(id).isShowing()) {
				turned.showDialog(id);
			}
		}
		// The held tasks run on the real pool only after the new screen is up and its dialogs are
		// shown, so their results land on it.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		return turned;
	}

	@Test
	public void mapUsesItsOwnTileSourceAndScrollLimit() throws Exception {
		OnTimeActivity activity = TestApp.mapScreen(101).get();
		ITileSource source = TileSourceFactory.getTileSource("DorlarenMap");
		assertTrue(source instanceof TileCacheTileSource);
		assertSame(source, activity.getMapView().getTileProvider().getTileSource());
		// The tile URL is built on the server base, so the expected text follows whatever base the
		// run uses.
		assertEquals(SimpleNetworkUtilities.getServerUrl() + "tiles/12/000/008/794/000/020/638.png",
				((TileCacheTileSource) source).getTileURLString(new MapTile(15, 8794, 12129)));
		assertEquals(42420437, activity.getMapView().getScrollableAreaLimit().getLatNorthE6());
		assertEquals(-83823681, activity.getMapView().getScrollableAreaLimit().getLonWestE6());
	}

	/**
	 * Returns the first overlay of the type in the map's order, or null; callers cast and use it
	 * at once, so a missing overlay fails as a NullPointerException.
	 */
	static Object overlay(MapView map, Class<?> type) {
		for (Object overlay : map.getOverlays()) {
			if (type.isInstance(overlay)) {
				return overlay;
			}
		}
		return null;
	}
}
