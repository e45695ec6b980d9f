/*
 * Tests ScheduleData's static state directly, without an activity. Before each test, client 101 is
 * set and routes are loaded from the server that TestApp starts. The tests then call the
 * selection, stop and vehicle loaders in the order the map screen would, and read their results.
 * Reflection ages the private date key.
 */
package dorlaren.android.ontime.trinityshuttleontime.data;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.ontime.trinityshuttleontime.TestApp;
import dorlaren.android.ontime.trinityshuttleontime.osmdroid.ResourceProxyImpl;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.trinityshuttleontime.shared.ClientLocation;
import dorlaren.android.ontime.trinityshuttleontime.shared.MapDisplayVehicle;
import dorlaren.android.ontime.trinityshuttleontime.shared.SimpleRoute;

/** The rules the map screen rests on: parsing, selection, stops shared by routes, vehicles and the date key. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDataTest extends TestApp {

	@Before
	public void loadRoutes() throws Exception {
		ScheduleData.initResources(new ResourceProxyImpl(RuntimeEnvironment.getApplication()));
		ScheduleData.setClientId(101L);
		ScheduleData.loadSimpleRoutes();
	}

	@Test
	public void routesAndClientsAreParsedSortedAndNamed() throws Exception {
		// The unnumbered route sorts first, then numbered routes by number (3 before 12, not text
		// order), each shown as its number, a dash and its name.
		assertArrayEquals(new String[] { "Shopper Shuttle", "3 - Express", "12 - Campus Loop" }, ScheduleData.getRouteNames());
		// After loading no route is selected; the array holds one entry per route.
		assertArrayEquals(new boolean[3], ScheduleData.getRouteSelections());
		SimpleRoute loop = ScheduleData.routes[2];
		assertEquals(Integer.valueOf(11), loop.getOid());
		// Each link is a flat run of lat, lon pairs, three points here.
		assertArrayEquals(new Double[] { 42.33, -83.2, 42.32, -83.2, 42.32, -83.23 }, loop.getLinks()[1]);
		assertEquals(42.2, ScheduleData.routes[1].getMinLat(), 0);
		assertEquals(-83.23, ScheduleData.routes[1].getMaxLon(), 0);
		List<String> names = new ArrayList<String>();
		for (ClientLocation client : ScheduleData.loadClientLocations()) {
			names.add(client.getClientName() + "=" + client.getClientID());
		}
		// Clients are sorted by name, not by id.
		assertEquals(Arrays.asList("Medical Center=102", "North Campus=101"), names);
	}

	@Test
	public void centreAndTitleFollowTheSelection() {
		// With nothing selected, the default centre object itself is returned.
		assertSame(ScheduleData.defaultMapCenter, ScheduleData.getMapCenter());
		assertEquals("", ScheduleData.getRouteTitle());
		ScheduleData.addSelectedRoute(2);
		assertEquals("Campus Loop", ScheduleData.getRouteTitle());
		assertCentre(42.325, -83.215, ScheduleData.getMapCenter());
		ScheduleData.addSelectedRoute(1);
		assertEquals("Multiple Routes", ScheduleData.getRouteTitle());
		assertCentre(42.265, -83.4, ScheduleData.getMapCenter());
		ScheduleData.addSelectedRoute(0);
		assertEquals("All Routes", ScheduleData.getRouteTitle());
		// Pending adds keep the order in which routes were added until their stops load.
		assertEquals(Arrays.asList(2, 1, 0), ScheduleData.getPendingAdds());

		// a box that straddles the equator and the meridian
		ScheduleData.routes[0].setMinLat(-1);
		ScheduleData.routes[0].setMaxLat(3);
		ScheduleData.routes[0].setMinLon(-2);
		ScheduleData.routes[0].setMaxLon(6);
		// The selections are set directly so that only route 0 counts. The centre is the midpoint
		// of the box, ((-1+3)/2, (-2+6)/2) = (1, 2).
		ScheduleData.routeSelections = new boolean[] { true, false, false };
		assertCentre(1, 2, ScheduleData.getMapCenter());
	}

	@Test
	public void sharedStopStaysUntilItsLastRouteGoes() throws Exception {
		// a route dropped before its stops load is not shown
		ScheduleData.addSelectedRoute(0);
		// Route 0 leaves before loadStops runs, so only the stops of routes 1 and 2 load and
		// nothing stays pending.
		ScheduleData.removeSelectedRoute(0);
		ScheduleData.addSelectedRoute(1);
		ScheduleData.addSelectedRoute(2);
		ScheduleData.loadStops();
		assertTrue(ScheduleData.getPendingAdds().isEmpty());
		// Names come sorted, and a stop shared by both routes appears once.
		assertEquals(Arrays.asList("Airport Road", "Library", "Park and Ride", "Science Hall", "Union Station"),
				Arrays.asList(ScheduleData.getStopNames()));

		ScheduleData.removeSelectedRoute(1);
		// Union Station, also on route 2, stays; Airport Road and Park and Ride leave with route
		// 1.
		assertEquals(Arrays.asList("Library", "Science Hall", "Union Station"), Arrays.asList(ScheduleData.getStopNames()));
		ScheduleData.removeSelectedRoute(2);
		// With no route selected the list is null, not empty.
		assertNull(ScheduleData.getStopNames());
		ScheduleData.addSelectedRoute(1);
		// Re-adding a route whose stops were loaded before shows its stops at once, with nothing
		// pending.
		assertTrue(ScheduleData.getPendingAdds().isEmpty());
		assertEquals(Arrays.asList("Airport Road", "Park and Ride", "Union Station"), Arrays.asList(ScheduleData.getStopNames()));
	}

	@Test
	public void vehicleMissingFromItsRouteIsDropped() throws Exception {
		ScheduleData.addSelectedRoute(1);
		ScheduleData.addSelectedRoute(2);
		ScheduleData.loadVehiclePositions();
		assertEquals(Arrays.asList("V1", "V2", "V3"), vehicleIds());

		// Deletes V2's entry and the comma after the R11A entry before it, so the JSON still
		// parses.
		TestApp.editData(s -> s.replaceAll("(?s)\\{\"vehicleId\": \"V2\".*?\"R11B\"\\}", "").replace("\"R11A\"},", "\"R11A\"}"));
		ScheduleData.loadVehiclePositions();
		assertEquals(Arrays.asList("V1", "V3"), vehicleIds());
		assertEquals(Arrays.asList(11), ScheduleData.getVehiclePositions().get(0).getActiveRoutes());
	}

	@Test
	public void dateKeyIsFetchedAgainOnlyWhenOld() throws Exception {
		// A key an hour old is fetched again after the 403, so routes still load. At 50 minutes
		// the 403 is passed on instead.
		setDateKey("expired", 3600 * 1000);
		ScheduleData.loadSimpleRoutes();
		assertEquals(3, ScheduleData.getRouteNames().length);

		setDateKey("expired", 3000 * 1000);
		try {
			ScheduleData.loadSimpleRoutes();
			fail("a 403 with a recent key is passed on");
		} catch (HTTPForbiddenAccessException expected) {
		}
		// Clears the planted key, since the static fields carry into later tests.
		setDateKey(null, 0);
	}

	private static void setDateKey(String key, long age) throws Exception {
		Field dateKey = ScheduleData.class.getDeclaredField("dateKey");
		Field dateKeyDate = ScheduleData.class.getDeclaredField("dateKeyDate");
		dateKey.setAccessible(true);
		dateKeyDate.setAccessible(true);
		dateKey.set(null, key);
		// The date records when the key was obtained, age milliseconds before now.
		dateKeyDate.set(null, new Date(System.currentTimeMillis() - age));
	}

	private static List<String> vehicleIds() {
		List<String> ids = new ArrayList<String>();
		for (MapDisplayVehicle vehicle : ScheduleData.getVehiclePositions()) {
			ids.add(vehicle.getAssetId());
		}
		return ids;
	}

	private static void assertCentre(double lat, double lon, GeoPoint centre) {
		assertEquals(lat, centre.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(lon, centre.getLongitudeE6() / 1e6, 1e-5);
	}
}
