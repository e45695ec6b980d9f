/*
 * Checks that the timer refreshes vehicle positions. Once the map screen has loaded, the served
 * data is rewritten and the looper runs until a tick brings the change in. Vehicles are indexed by
 * asset id from a copy of ScheduleData's list.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.shared.MapDisplayVehicle;

/** The timer fetches the vehicles again. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest extends TestApp {

	@Test
	public void timerTickMovesStopsAndDropsVehicles() throws Exception {
		TestApp.mapScreen(101);
		Map<String, MapDisplayVehicle> before = vehicles();
		assertEquals(4, before.size());
		assertNotSame(before.get("V1").getBitmap(), before.get("V2").getBitmap());
		// Moves the vehicle at 42.33 to 42.335, turns a speed of 40 into 0, and deletes V4's entry
		// up to its "R13A" route.
		TestApp.editData(s -> s.replace("\"lat\": 42.33, \"lon\": -83.22", "\"lat\": 42.335, \"lon\": -83.22")
				.replace("\"speed\": 40", "\"speed\": 0").replaceAll("(?s)\\{\"vehicleId\": \"V4\".*?\"R13A\"\\}", ""));

		// V4 being gone shows that a tick has fetched the edited data; the wait allows 25 seconds.
		assertTrue("a tick came", Host.runUntil(() -> !vehicles().containsKey("V4"), 25000));
		Map<String, MapDisplayVehicle> after = vehicles();
		assertEquals(3, after.size());
		// 42.335 degrees is stored as 42335000, in millionths of a degree.
		assertEquals(42335000, after.get("V1").getmLocation().getLatitudeE6());
		// With its speed set to 0, V2 shares V3's bitmap; before the edit it had a bitmap of its
		// own.
		assertSame(after.get("V2").getBitmap(), after.get("V3").getBitmap());
	}

	static Map<String, MapDisplayVehicle> vehicles() {
		Map<String, MapDisplayVehicle> byId = new HashMap<String, MapDisplayVehicle>();
		// toArray copies the list first, so the loop walks a snapshot even if a tick replaces the
		// positions.
		for (MapDisplayVehicle vehicle : ScheduleData.getVehiclePositions().toArray(new MapDisplayVehicle[0])) {
			byId.put(vehicle.getAssetId(), vehicle);
		}
		return byId;
	}
}
