package dorlaren.android.ontime.trinityshuttleontime;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;
import transitserver.TransitServer;

/**
 * The app as the tests run it: the stand-in server (one a run) on a copy of the data file that a
 * test may edit, and the map screen started as Android starts it. Tests that extend it start each
 * from the original data and end their activities' timers.
 */
public class TestApp {

	static final String PREFS = "dorlaren.android.ontime.trinityshuttleontime";
	private static Path data;
	private static TransitServer server;
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	/** A fresh copy of the data file behind the server, and no data left in the app. */
	@Before
	public void startApp() throws IOException {
		if (server == null) {
			data = Files.createTempFile("transit", ".json");
			server = new TransitServer(data, 0);
		}
		Files.copy(Paths.get("stubs/transit-data.json"), data, StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, server.getUrl());
		ScheduleData.reinitialize();
	}

	public static void editData(UnaryOperator<String> edit) throws IOException {
		Files.write(data, edit.apply(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8));
	}

	static <T extends android.app.Activity> ActivityController<T> track(ActivityController<T> controller) {
		started.add(controller);
		return controller;
	}

	/** Pauses what the test started, which ends the activities' timers. */
	@After
	public void stopAll() {
		for (ActivityController<?> controller : started) {
			if (!controller.get().isFinishing()) {
				controller.pause();
			}
		}
		started.clear();
	}

	/** The map screen of a stored client, once its data has loaded. */
	static ActivityController<OnTimeActivity> mapScreen(long clientId) throws InterruptedException {
		prefs().edit().putLong("clientID", clientId).commit();
		ActivityController<OnTimeActivity> controller = track(Robolectric.buildActivity(OnTimeActivity.class)).setup();
		assertTrue("map data loaded", Host.runUntil(ScheduleData::isInitialized, 20000));
		return controller;
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The dialog on top, if one is showing. */
	static AlertDialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** Clicks as a user would and lets the main thread run; gives the dialog then on top. */
	static AlertDialog click(android.view.View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
		return shownDialog();
	}

	static AlertDialog choose(AlertDialog dialog, int item) {
		Shadows.shadowOf(dialog).clickOnItem(item);
		ShadowLooper.idleMainLooper();
		return shownDialog();
	}

	static String message(AlertDialog dialog) {
		return dialog == null ? "" : String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}
}
