/*
 * Runs the app's first start end to end under Robolectric against a TransitServer loaded from
 * stubs/transit-data.json. The main screen's request for a client is used to build
 * ClientLocationActivity. Once the picker's list has an adapter, the picker is drawn and its rows
 * are printed. If -Dclient names a row, the test clicks it, hands the picker's result back to the
 * main screen itself, waits for the schedule data and a closed dialog, and draws the map. The
 * server is stopped in finally, whatever path the run takes.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;
import transitserver.TransitServer;

/**
 * The start command: runs the app under Robolectric, the host, as Android would on a first start,
 * against the stand-in transit server. It writes a PNG of each screen under target/screens and
 * prints the screen's texts. With -Dclient=NAME it taps that client in the picker.
 *
 *     mvn -q test -Dtest=Launch [-Dclient="North Campus"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		TransitServer server = new TransitServer(Paths.get("stubs/transit-data.json"), 0);
		// Every later request reads this property, so the whole run talks to this server.
		System.setProperty(SimpleNetworkUtilities.SERVER_PROPERTY, server.getUrl());
		try {
			ActivityController<OnTimeActivity> main = Robolectric.buildActivity(OnTimeActivity.class).setup();
			// Robolectric does not start the next activity itself, so the picker is built from the
			// intent the main screen asked to start for a result.
			ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
			ActivityController<ClientLocationActivity> picker = Robolectric
					.buildActivity(ClientLocationActivity.class, request.intent).setup();
			ListView list = picker.get().findViewById(android.R.id.list);
			// If no adapter arrives within 5 s the run goes on with rows null: nothing is listed
			// and any named client is reported as not found.
			Host.runUntil(() -> list.getAdapter() != null, 5000);
			show("picker", picker.get());
			ListAdapter rows = list.getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				System.out.println("  row " + i + ": " + rows.getItem(i));
			}
			String client = System.getProperty("client", "");
			if (client.isEmpty()) {
				System.out.println("No client named (-Dclient=NAME): the picker stays open.");
				return;
			}
			int position = -1;
			// No break, so if two rows have the same text the last one is used.
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				if (client.equals(rows.getItem(i))) {
					position = i;
				}
			}
			if (position < 0) {
				System.out.println("No client named \"" + client + "\" in the list.");
				return;
			}
			shadowOf(list).performItemClick(position);
			ShadowActivity finished = shadowOf(picker.get());
			// Robolectric does not deliver activity results, so the picker's result code and
			// intent are passed back here as Android would when the picker finishes.
			shadowOf(main.get()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
			// Waits up to 20 s for the data to load and for the latest dialog shown to close; the
			// map is drawn even if this times out.
			Host.runUntil(() -> ScheduleData.isInitialized() && ShadowDialog.getLatestDialog() != null
					&& !ShadowDialog.getLatestDialog().isShowing(), 20000);
			show("map", main.get());
		} finally {
			server.stop();
		}
	}

	/**
	 * Numbers the PNGs in the order written, e.g. 1-picker.png then 2-map.png when no dialog is
	 * open.
	 */
	private static int screens = 0;

	/** Writes the activity's window, and an open dialog's, as PNGs and prints their texts. */
	private static void show(String name, Activity activity) throws Exception {
		System.out.println("Screen: " + name);
		write(name, activity.getWindow().getDecorView());
		TextView title = activity.findViewById(R.id.routeTitle);
		if (title != null) {
			System.out.println("  route title: " + title.getText());
		}
		AlertDialog dialog = TestApp.shownDialog();
		if (dialog != null) {
			write(name + "-dialog", dialog.getWindow().getDecorView());
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + TestApp.message(dialog));
		}
	}

	private static void write(String name, View view) throws Exception {
		// The view must already be laid out; a width or height of zero makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + (++screens) + "-" + name + ".png");
		// Creates target/screens on the first write.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  " + file);
	}
}
