/*
 * Drives the client-location picker under Robolectric. On a first start the main activity asks for
 * the picker with a result request, and the test builds the picker from that same intent. It waits
 * until the list adapter appears from the background load, then hands the picker's result back to
 * the main activity. The other tests rewrite the served data before starting the picker directly,
 * to check the empty list and the one-item list. Every activity goes through TestApp.track so that
 * the after-test hook pauses it.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

/** The first start asks for a client location. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest extends TestApp {

	@Test
	public void firstStartListsClientsAndTapOpensTheMap() throws Exception {
		OnTimeActivity main = TestApp.track(Robolectric.buildActivity(OnTimeActivity.class)).setup().get();
		// The recorded request holds the intent that the picker is then built from.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ClientLocationActivity.class.getName(), request.intent.getComponent().getClassName());
		ClientLocationActivity picker = TestApp.track(
				Robolectric.buildActivity(ClientLocationActivity.class, request.intent)).setup().get();
		ListView list = picker.findViewById(android.R.id.list);
		// The adapter exists only once the client list has arrived, so the main looper runs until
		// then, for up to ten seconds.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));
		assertEquals(2, list.getAdapter().getCount());
		// Items come sorted by name, so Medical Center comes first even though its id, 102, is the
		// higher one.
		assertEquals("Medical Center", list.getAdapter().getItem(0));
		assertEquals("North Campus", list.getAdapter().getItem(1));

		// Position 1 is North Campus, so the stored clientID must then be 101.
		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		// Robolectric does not pass results between activities by itself, so the picker's code and
		// intent are fed to the main activity here.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(101L, TestApp.prefs().getLong("clientID", 0));
		assertTrue(Host.runUntil(ScheduleData::isInitialized, 20000));
		assertNotNull(main.getMapView());
		assertEquals("All Routes", ((TextView) main.findViewById(R.id.routeTitle)).getText().toString());
	}

	@Test
	public void noClientsShowsTheEmptyMessage() throws Exception {
		ActivityController<ClientLocationActivity> picker = startPickerOn(
				s -> s.replaceAll("(?s)\"clients\": \\[.*?\\]", "\"clients\": []"));
		ListView list = picker.get().findViewById(android.R.id.list);
		ListFragment fragment = (ListFragment) picker.get().getSupportFragmentManager()
				.findFragmentById(R.id.clientLocationListViewHolder);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("Your current location is the only location defined in the system.",
				((TextView) fragment.getListView().getEmptyView()).getText().toString());
	}

	@Test
	public void oneClientIsListedAndRotationKeepsOneList() throws Exception {
		ActivityController<ClientLocationActivity> picker = startPickerOn(
				s -> s.replace(",\n    {\"clientID\": 102, \"clientName\": \"Medical Center\"}", ""));
		ListView list = picker.get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("North Campus", list.getAdapter().getItem(0));

		// One child in the holder after the rebuild shows that the fragment was not added a second
		// time.
		picker.recreate();
		assertEquals(1, ((ViewGroup) picker.get().findViewById(R.id.clientLocationListViewHolder)).getChildCount());
	}

	/** Starts the picker on the data as edited and waits until its list has an adapter. */
	private static ActivityController<ClientLocationActivity> startPickerOn(UnaryOperator<String> edit)
			throws Exception {
		// The data is rewritten before the activity is built, because the picker fetches its list
		// as it starts.
		TestApp.editData(edit);
		ActivityController<ClientLocationActivity> picker = TestApp.track(
				Robolectric.buildActivity(ClientLocationActivity.class)).setup();
		ListView list = picker.get().findViewById(android.R.id.list);
		assertTrue(Host.runUntil(() -> list.getAdapter() != null, 10000));
		return picker;
	}
}
