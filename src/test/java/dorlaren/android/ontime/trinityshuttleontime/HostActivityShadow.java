package dorlaren.android.ontime.trinityshuttleontime;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's removeDialog forgets a managed dialog without dismissing it; Android dismisses it.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

	@Override
	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
