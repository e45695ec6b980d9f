/*
 * Shows the client locations from a background loader as a list of client names, and reports the
 * client ID of a tapped row to the hosting activity. The activity is bound as the listener in
 * onAttach, and the loader is started from onCreateView. onLoadFinished keeps the loaded list in
 * clientLocations and builds an adapter from it, so a clicked position maps back to its entry. A
 * company offset survives recreation through the saved-instance bundle; it is set to 0 when
 * exactly one location loads and reset to -1 when the loader resets.
 */
package dorlaren.android.ontime.trinityshuttleontime.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import dorlaren.android.ontime.trinityshuttleontime.loaders.ClientLocationDataAsyncLoader;
import dorlaren.android.ontime.trinityshuttleontime.shared.ClientLocation;

public class ClientLocationListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<ClientLocation>> {

	/**
	 * Loader ID given to initLoader, which reuses an existing loader with this ID instead of
	 * creating a new one.
	 */
	static private int CLIENT_LOCATION_DATA_LOADER = 88;
	private ClientLocationSelectedListener clientLocationSelectionListener;
	private List<ClientLocation> clientLocations;

	private String emptyMessage = "Your current location is the only location defined in the system.";
	/**
	 * Stays -1 until a load yields exactly one location, and is saved and restored under the key
	 * companyOffset.
	 */
	private int companyOffset = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so later clicks can call the listener without a type check.
		if (!(activity instanceof ClientLocationSelectedListener)) {
			throw new RuntimeException("Must implement ClientLocationSelectedListener");
		}
		clientLocationSelectionListener = (ClientLocationSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			companyOffset = savedInstanceState.getInt("companyOffset");
		}

		getLoaderManager().initLoader(CLIENT_LOCATION_DATA_LOADER, null, this);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Loader<java.util.List<ClientLocation>> onCreateLoader(int id, Bundle args) {
		return new ClientLocationDataAsyncLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<java.util.List<ClientLocation>> loader, java.util.List<ClientLocation> data) {

		clientLocations = data;
		// A null list leaves no adapter, while an empty list gets an empty adapter so the list
		// shows emptyMessage.
		if (clientLocations == null) {
			setListAdapter(null);
		} else {
			if (clientLocations.size() == 0) {
				setListAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1,
						new ArrayList<String>()
						)
				);
				setEmptyText(emptyMessage);
			} else {
				if (clientLocations.size() == 1) {
					// There is only one client.
					companyOffset = 0;
				}
				// Names are added in list order, so row n is clientLocations entry n, which
				// onListItemClick relies on.
				setListAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_1,
						getClientNames(data)
						)
				);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<java.util.List<ClientLocation>> loader) {
		setListAdapter(null);
		companyOffset = -1;
	}

	private ArrayList<String> getClientNames(List<ClientLocation> clientLocations) {
		ArrayList<String> clientNames = new ArrayList<String>(clientLocations.size());
		for (ClientLocation clientLocation : clientLocations) {
			clientNames.add(clientLocation.getClientName());
		}
		return clientNames;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Uses the tapped row's position in the last delivered list; for example, tapping the
		// third row sends clientLocations.get(2).getClientID().
		clientLocationSelectionListener.clientLocationSelected(clientLocations.get(position).getClientID());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("companyOffset", companyOffset);
	}

	public interface ClientLocationSelectedListener {
		void clientLocationSelected(Long clientID);
	}
}
