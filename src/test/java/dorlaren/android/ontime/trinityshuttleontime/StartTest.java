package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void storedClientBuildsMapScreen() {
		ScheduleData.reinitialize();
		RuntimeEnvironment.getApplication().getSharedPreferences("dorlaren.android.ontime.trinityshuttleontime", 0)
				.edit().putLong("clientID", 101).commit();
		OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
		RelativeLayout holder = activity.findViewById(R.id.mapView);
		assertSame(activity.getMapView(), holder.getChildAt(0));
		assertTrue(activity.getMapView() instanceof MapView);
		assertTrue(activity.findViewById(R.id.routes) instanceof Button);
		assertTrue(activity.findViewById(R.id.stops) instanceof Button);
	}

	@Test
	public void withoutClientAsksForPicker() {
		OnTimeActivity activity = Robolectric.buildActivity(OnTimeActivity.class).setup().get();
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ClientLocationActivity.class.getName(), next.getComponent().getClassName());
		ClientLocationActivity picker = Robolectric.buildActivity(ClientLocationActivity.class, next).setup().get();
		assertTrue(picker.findViewById(android.R.id.list) instanceof ListView);
	}
}
