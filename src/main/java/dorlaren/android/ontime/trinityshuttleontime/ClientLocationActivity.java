/*
 * Lets the user pick a client location from a list fragment and returns the pick to the activity
 * that started this one. On first creation the list fragment is added into the layout's holder
 * view. When the fragment reports a selection through the listener callback, the activity returns
 * the id with RESULT_OK and closes.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import dorlaren.android.ontime.trinityshuttleontime.fragment.ClientLocationListFragment;

public class ClientLocationActivity extends FragmentActivity implements ClientLocationListFragment.ClientLocationSelectedListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_location);

		// After a configuration change the fragment manager restores the list fragment itself.
		if (savedInstanceState != null) {
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		ClientLocationListFragment fragment = new ClientLocationListFragment();
		fragmentTransaction.add(R.id.clientLocationListViewHolder, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Called by the list fragment when the user picks an entry. The boxed id goes into the result
	 * as is, so the caller must read it under the key "clientID".
	 */
	@Override
	public void clientLocationSelected(Long clientId) {
		Intent intent = new Intent();
		intent.putExtra("clientID", clientId);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

}
