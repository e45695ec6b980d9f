package dorlaren.android.ontime.trinityshuttleontime;

import android.app.Activity;
import android.os.Bundle;

/**
 * A "fake" Activity that basically finishes :)
 *
 */
public class FinActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing inside onCreate means this activity never shows any content.
		finish();
	}

}
