package dorlaren.android.ontime.trinityshuttleontime;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The host's part of running the app: its main thread runs while the app's background work goes on. */
public class Host {

	/** Runs the main looper until the condition holds or the time is up; says whether it held. */
	static boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.nanoTime() / 1000000 + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.nanoTime() / 1000000 > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
