/*
 * Runs the main map screen of a shuttle tracking app. It makes sure a client is chosen, builds an
 * osmdroid map limited to a fixed area, and loads routes, stops and vehicle positions through
 * background loaders that it shows as overlays. Loader completions come back through the
 * on...TaskCompleted callbacks, which either build the screen or open an error dialog. State that
 * must survive recreation lives in an OnTimeActivityData handed over through
 * onRetainNonConfigurationInstance, while the schedule itself sits in static ScheduleData. A Timer
 * chain, started on resume and ended in onPause, refreshes vehicles and stop schedules in the
 * background and redraws the map from the UI thread.
 */
package dorlaren.android.ontime.trinityshuttleontime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileCacheTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import dorlaren.android.ontime.trinityshuttleontime.data.OnTimeActivityData;
import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.DataLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopLoader;
import dorlaren.android.ontime.trinityshuttleontime.data.loaders.StopRefreshLoader;
import dorlaren.android.ontime.trinityshuttleontime.osmdroid.ResourceProxyImpl;
import dorlaren.android.ontime.trinityshuttleontime.osmdroid.constants.OpenStreetMapConstants;
import dorlaren.android.ontime.trinityshuttleontime.overlays.CoachDirectedLocationOverlay;
import dorlaren.android.ontime.trinityshuttleontime.overlays.StopLocationOverlay;
import dorlaren.android.ontime.trinityshuttleontime.remote.FatalException;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.trinityshuttleontime.remote.ServerConnectionException;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;
import dorlaren.android.ontime.trinityshuttleontime.shared.SimpleRoute;
import dorlaren.android.ontime.trinityshuttleontime.view.BoundedMapView;

public class OnTimeActivity extends Activity implements OpenStreetMapConstants {

	/**
	 * Managed dialog ids passed to showDialog and switched on in onCreateDialog; the three public
	 * ones are the progress dialogs.
	 */
	public static final int LOADING_DIALOG = 0;
	public static final int STOP_LOADING_DIALOG = 2;
	public static final int STOP_REFRESH_DIALOG = 10;
	static final int ROUTE_CHOOSER_DIALOG = 3;
	static final int STOP_CHOOSER_DIALOG = 4;
	static final int NO_ROUTES_SELECTED_DIALOG = 5;
	static final int ROUTE_STOP_DIRECTIONS_DIALOG = 6;
	static final int WALKING_OR_DRIVING_DIRECTIONS_DIALOG = 7;
	static final int STOP_TIMES_DIALOG = 8;
	static final int ROUTE_FOR_STOP_DIALOG = 9;
	static final int DIALOG_ABOUT_ID = 1;
	static final int AUTHENTICATION_FAILURE_DIALOG_ID = 20;
	static final int SERVER_CONNECTION_FAILURE_DIALOG_ID = 21;
	/**
	 * Request code for the client chooser, matched in onActivityResult; it shares the numbering
	 * with the dialog ids but is not a dialog.
	 */
	static final int CLIENT_LOCATION_ACTIVITY = 22;

	private Context context;
	private TextView routeTitle;
	/**
	 * Set only when onCreateDialog builds LOADING_DIALOG (and STOP_LOADING_DIALOG for stopDialog),
	 * so the percent setters need that dialog to exist in this instance.
	 */
	private ProgressDialog loadDialog;
	private ProgressDialog stopDialog;
	private ResourceProxy mResourceProxy;
	private SharedPreferences mPrefs;
	/**
	 * Per-screen state kept across configuration changes: running loaders, the chosen stop, route
	 * and direction, and which dialogs are flagged as shown.
	 */
	private OnTimeActivityData activityData;
	private MyLocationOverlay mLocationOverlay;
	private MapView mapView;
	/**
	 * Null while paused; timerMethod and timerTick check it before arming the next tick, so
	 * nulling it ends the refresh chain.
	 */
	private Timer myTimer;
	/**
	 * Spacing between the starts of two refresh ticks; checkTimer derives each delay from it.
	 */
	private static final long TIMER_DELAY_MILLIS = 15000l;
	private static final long TIMER_DELAY_RUN_NOW = 100l;
	/**
	 * A computed delay below this is replaced by TIMER_DELAY_RUN_NOW.
	 */
	private static final long TIMER_DELAY_RUN_NOW_THRESHOLD = 500l;
	/**
	 * Start time of the latest timerMethod run; 0 before the first, which makes checkTimer fire
	 * after only TIMER_DELAY_RUN_NOW.
	 */
	private long lastTimerRun = 0l;
	/**
	 * Just under TIMER_DELAY_MILLIS, so a tick about 15 s after the last fetch normally passes the
	 * greater-than test.
	 */
	private static final long VEHICLE_REFRESH_MILLIS = 14000l;
	private long lastVehicleRefresh = 0l;
	/**
	 * With ticks 15 s apart the schedule refresh runs about every fourth tick: 45000 ms since the
	 * last one does not exceed 59000, 60000 does.
	 */
	private static final long STOP_SCHEDULE_REFRESH_MILLIS = 59000l;
	private long lastStopScheduleRefresh = 0l;
	/**
	 * Guards timerMethod against re-entry; it is set and cleared on the timer thread.
	 */
	private boolean timerRunning = false;
	/**
	 * Vehicle and stop overlays, built by buildScreenLayout from ScheduleData and added to the map
	 * after the route overlays.
	 */
	private CoachDirectedLocationOverlay dlo = null;
	private StopLocationOverlay slo = null;

	public MapView getMapView() {
		return mapView;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
 
		// ScheduleData receives the resource proxy before any loader or overlay is created.
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());

		ScheduleData.initResources(mResourceProxy);

		// Client id, saved map view, display toggles and Route_ selection flags all live in this
		// one preferences file; a clientID of 0 means none chosen.
		mPrefs = getSharedPreferences("dorlaren.android.ontime.trinityshuttleontime", 0);

		// without a chosen client, ask for the location first
		if (mPrefs.getLong("clientID", 0) == 0) {
			Intent i = new Intent(this, ClientLocationActivity.class);
			// The main layout is then built only from onActivityResult, once a client comes back.
			startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);

		} else {
			// ScheduleData needs the client id before any loader runs.
			ScheduleData.setClientId(mPrefs.getLong("clientID", 0));
			buildMainScreenLayout();
		}

	}

	/**
	 * Builds the map and then, depending on what survived a recreation, reattaches a running
	 * loader, redraws from already loaded ScheduleData, or starts a full load.
	 */
	private void buildMainScreenLayout() {

		setContentView(R.layout.main);

		CloudmadeUtil.retrieveCloudmadeKey(getApplicationContext());

		// Registered before the first map view: TilesOverlay numbers its menu items from the
		// tile sources known then.
		if (!TileSourceFactory.containsTileSource("DorlarenMap")) {
			// TileSourceFactory is static, so the check keeps a recreated activity from adding the
			// source twice; tiles come from the server's tiles/ path, zoom 10 to 18, 256 px PNG.
			TileSourceFactory.addTileSource(new TileCacheTileSource("DorlarenMap", ResourceProxy.string.dorlaren,
					10, 18, 256, ".png", SimpleNetworkUtilities.getServerUrl() + "tiles/"));
		}

		// Tile size 256 matches the tile source registered above.
		mapView = new BoundedMapView(this, 256, mResourceProxy);

		// Corners are given as north, east, south, west in degrees; the map cannot be scrolled
		// outside this box.
		BoundingBoxE6 box = new BoundingBoxE6(42.42043796230117, -83.10308975912476, 42.15535726034208,
				-83.82368139296999);

		mapView.setScrollableAreaLimit(box);

		// Give a custom tile source.
		try {
			// If the source is not found the exception is swallowed and the map keeps its default
			// tile source.
			ITileSource tileSource = TileSourceFactory.getTileSource("DorlarenMap");
			mapView.setTileSource(tileSource);
		} catch (IllegalArgumentException e) {
		}

		this.mLocationOverlay = new MyLocationOverlay(this.getBaseContext(), mapView, mResourceProxy);
		if (mPrefs.getBoolean("showLocation", true)) {
			// Location updates come at most every 10 s or every 5 m, and only when the saved
			// showLocation setting is on, which it is by default.
			this.mLocationOverlay.setLocationUpdateMinTime(10000);
			this.mLocationOverlay.setLocationUpdateMinDistance(5);
			mLocationOverlay.enableMyLocation();
		}
		if (mPrefs.getBoolean("showCompass", false)) {
			mLocationOverlay.enableCompass();
		}

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		// The location overlay goes into the list first; route, stop and vehicle overlays are
		// added after it.
		mapView.getOverlays().add(this.mLocationOverlay);

		// The R.id.mapView container is a placeholder RelativeLayout that the map fills.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mapView);
		rl.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// Open up our activity data instance.
		Object retained = getLastNonConfigurationInstance();
		// A retained object means the activity was recreated by a configuration change;
		// onRetainNonConfigurationInstance has already detached its loaders from the old instance.
		if (retained instanceof OnTimeActivityData) {
			activityData = (OnTimeActivityData) retained;
			if (activityData.getDataLoader() != null) {
				// The data loader's completion builds the screen for this new instance.
				activityData.getDataLoader().setActivity(this);
			} else if (activityData.getStopLoader() != null) {
				// Its completion builds this screen, which has no overlays or buttons yet.
				activityData.getStopLoader().setReclaimed(true);
				activityData.getStopLoader().setActivity(this);
			} else if (ScheduleData.getRouteNames() != null) {
				// ScheduleData is static and still holds the loaded schedule, so the screen is
				// rebuilt without another load.
				buildScreenLayout();
				// restore route overlays
				for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
					// Each route overlay is re-added to the new map view with its visibility taken
					// from the selection flags, which are indexed in step with the overlay array.
					mapView.getOverlays().add(ScheduleData.getRouteOverlays()[i]);
					if (ScheduleData.getRouteSelections()[i]) {
						ScheduleData.getRouteOverlays()[i].setVisible(true);
					} else {
						ScheduleData.getRouteOverlays()[i].setVisible(false);
					}
				}
				// Stops and vehicles are added after the routes, so they come later in the overlay
				// list.
				mapView.getOverlays().add(slo);
				mapView.getOverlays().add(dlo);
				routeTitle.setText(ScheduleData.getRouteTitle());
				// Starts the refresh chain if it is not running; checkTimer waits out whatever
				// remains of the 15 s since the last run.
				if (myTimer == null) {
					myTimer = new Timer();
					checkTimer();
				}
			} else if (!activityData.isAnyDialogShown()) {
				// A full load starts only when nothing is loaded and no dialog is flagged as
				// shown; while a restored dialog is up, no load starts here.
				activityData.setDataLoader(new DataLoader(this));
				activityData.getDataLoader().execute();
			}
			// A stop times refresh still running shows its result on this screen.
			if (activityData.getStopRefreshLoader() != null && activityData.ismShownStopRefreshDialog()) {
				activityData.getStopRefreshLoader().setActivity(this);
			}
		} else {
			// create a new activity data object.
			activityData = new OnTimeActivityData();
			if (ScheduleData.getRouteNames() != null) {
				buildScreenLayout();
				// restore route overlays
				for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
					mapView.getOverlays().add(ScheduleData.getRouteOverlays()[i]);
					if (ScheduleData.getRouteSelections()[i]) {
						ScheduleData.getRouteOverlays()[i].setVisible(true);
					} else {
						ScheduleData.getRouteOverlays()[i].setVisible(false);
					}
				}
				mapView.getOverlays().add(slo);
				mapView.getOverlays().add(dlo);
				routeTitle.setText(ScheduleData.getRouteTitle());
				if (myTimer == null) {
					myTimer = new Timer();
					checkTimer();
				}
			} else if (!activityData.isAnyDialogShown()) {
				activityData.setDataLoader(new DataLoader(this));
				activityData.getDataLoader().execute();
			}
		}

	}

	/**
	 * Creates the stop and vehicle overlays, sets zoom and center, checks for a navigation handler
	 * and wires the Routes and Stops buttons; callers add the overlays to the map afterwards.
	 */
	private void buildScreenLayout() {
		slo = new StopLocationOverlay(context, mResourceProxy, ScheduleData.getGeoLocatedStops());
		dlo = new CoachDirectedLocationOverlay(context, mResourceProxy, ScheduleData.getVehiclePositions());
		// Zoom defaults to 15 when none was saved.
		mapView.getController().setZoom(mPrefs.getInt("zoomLevel", 15));
		GeoPoint geoPoint = ScheduleData.getMapCenter();
		// A saved center wins; a saved latitude of 0 counts as no saved center.
		if (mPrefs.getInt("centerLat", 0) != 0) {
			geoPoint = new GeoPoint(mPrefs.getInt("centerLat", 0), mPrefs.getInt("centerLon", 0));
		} else if (mPrefs.getBoolean("showLocation", true) && mLocationOverlay.getLastFix() != null) {
			// center our map over our known location
			GeoPoint myLocation = mLocationOverlay.getMyLocation();
			// The current location is used only if it lies inside the box the map view reports at
			// this point; otherwise ScheduleData's map center stays.
			if (mapView.getBoundingBox().contains(myLocation.getLatitudeE6(),
					myLocation.getLongitudeE6())) {
				geoPoint = myLocation;
			}
		}

		mapView.getController().setCenter(geoPoint);

		// routeTitle is looked up here, so callers may set its text only after this method has
		// run.
		routeTitle = (TextView) findViewById(R.id.routeTitle);

		// check whether an app can handle Google Navigation intents
		PackageManager packageManager = context.getPackageManager();
		// The coordinates are only a sample; the query just tests whether some activity handles
		// the google.navigation scheme.
		Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=40.193117828,-85.387476220"));
		List<ResolveInfo> list = packageManager.queryIntentActivities(test, PackageManager.MATCH_DEFAULT_ONLY);
		// This flag decides whether the stop times dialog offers a Directions to Stop button.
		ScheduleData.setGoogleNavigationInstalled(list.size() > 0);

		((Button) findViewById(R.id.routes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getInstance().setContext(context);
				EasyTracker.getTracker().trackEvent("Clicks", "Button", "Routes", 0L);
				EasyTracker.getTracker().trackView("/routeDialog");
				// The chooser is built only if route names and selections are loaded; otherwise
				// onCreateDialog returns null.
				showDialog(ROUTE_CHOOSER_DIALOG);
			}
		});

		((Button) findViewById(R.id.stops)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EasyTracker.getInstance().setContext(context);
				EasyTracker.getTracker().trackEvent("Clicks", "Button", "Stops", 0L);

				// A null stop list sends the user to the pick-a-route-first message instead of the
				// stop chooser.
				if (ScheduleData.getStopNames() == null) {
					EasyTracker.getTracker().trackView("/noRoutesSelectedDialog");
					showDialog(NO_ROUTES_SELECTED_DIALOG);
				} else {
					EasyTracker.getTracker().trackView("/stopDialog");
					showDialog(STOP_CHOOSER_DIALOG);
				}
			}
		});
	}

	/**
	 * Called when a stop times refresh ends; it closes the progress dialog if this instance
	 * flagged it as shown, then shows the times or the matching error.
	 */
	public void onStopRefreshDataLoaderTaskCompleted() {
		if (activityData.ismShownStopRefreshDialog()) {
			activityData.setmShownStopRefreshDialog(false);
			removeDialog(STOP_REFRESH_DIALOG);
		}
		// On success the loader is dropped and the refreshed times are shown.
		if (!activityData.getStopRefreshLoader().hasError()) {
			activityData.setStopRefreshLoader(null);
			EasyTracker.getInstance().setContext(context);
			EasyTracker.getTracker().trackView("/displayStopTimes");
			showDialog(STOP_TIMES_DIALOG);
		} else {
			if (activityData.getStopRefreshLoader().hasAuthorizationException()) {
				activityData.setStopRefreshLoader(null);
				showDialog(AUTHENTICATION_FAILURE_DIALOG_ID);
			} else if (activityData.getStopRefreshLoader().hasFatalException()) {
				// A fatal loader error is rethrown unchecked, wrapped around the loader's error.
				throw new RuntimeException(activityData.getStopRefreshLoader().getError());
			} else {
				// The failed loader is kept so the Try again button can build a new one with the
				// same route id.
				showDialog(SERVER_CONNECTION_FAILURE_DIALOG_ID);
			}

		}

	}

	/**
	 * Called when stops for newly selected routes have loaded; all the work is posted to the UI
	 * thread.
	 */
	public void onStopLoaderTaskCompleted() {
		runOnUiThread(new Runnable() {
			public void run() {
				// close dialog
				if (activityData.ismShownStopLoaderDialog()) {
					activityData.setmShownStopLoaderDialog(false);
					removeDialog(STOP_LOADING_DIALOG);
				}
				if (!activityData.getStopLoader().hasError()) {
					// A reclaimed loader finished after a recreation, when this instance's map has
					// no overlays or buttons yet, so the full screen is built first.
					if (activityData.getStopLoader().isReclaimed()) {
						buildScreenLayout();
						// restore route overlays
						for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
							mapView.getOverlays().add(ScheduleData.getRouteOverlays()[i]);
							if (ScheduleData.getRouteSelections()[i]) {
								ScheduleData.getRouteOverlays()[i].setVisible(true);
							} else {
								ScheduleData.getRouteOverlays()[i].setVisible(false);
							}
						}
						mapView.getOverlays().add(slo);
						mapView.getOverlays().add(dlo);
						routeTitle.setText(ScheduleData.getRouteTitle());
						if (myTimer == null) {
							myTimer = new Timer();
							checkTimer();
						}
					}
					// Recenters on ScheduleData's map center and redraws, so the newly loaded
					// stops appear.
					mapView.getController().setCenter(ScheduleData.getMapCenter());
					routeTitle.setText(ScheduleData.getRouteTitle());
					mapView.invalidate();
					// Clearing the loader marks the load done; a non-null loader is what the
					// retain and retry code treats as pending.
					activityData.setStopLoader(null);
				} else {
					if (activityData.getStopLoader().hasAuthorizationException()) {
						activityData.setStopLoader(null);
						showDialog(AUTHENTICATION_FAILURE_DIALOG_ID);
					} else if (activityData.getStopLoader().hasFatalException()) {
						throw new RuntimeException(activityData.getStopLoader().getError());
					} else {
						// The loader stays set so the Try again button can rebuild it.
						showDialog(SERVER_CONNECTION_FAILURE_DIALOG_ID);
					}

				}
			}
		});
	}

	/**
	 * Called when the full schedule load ends; success is judged by ScheduleData.isInitialized
	 * rather than by the loader's own error flags.
	 */
	public void onDataLoaderTaskCompleted() {

		// close dialog
		if (activityData.ismShownDataLoaderDialog()) {
			activityData.setmShownDataLoaderDialog(false);
			removeDialog(LOADING_DIALOG);
		}

		if (ScheduleData.isInitialized()) {
			// buildScreenLayout runs on the calling thread; only the overlay and timer work is
			// posted to the UI thread.
			buildScreenLayout();
			runOnUiThread(new Runnable() {
				public void run() {
					// Unlike the restore paths, route overlay visibility is not set here; each
					// overlay keeps the state it was created with.
					for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
						mapView.getOverlays().add(ScheduleData.getRouteOverlays()[i]);
					}
					mapView.getOverlays().add(slo);
					mapView.getOverlays().add(dlo);
					routeTitle.setText(ScheduleData.getRouteTitle());
					mapView.invalidate();
					// The loader is cleared inside the posted runnable, after the overlays are on
					// the map.
					activityData.setDataLoader(null);
					if (myTimer == null) {
						myTimer = new Timer();
						checkTimer();
					}
				}
			});
		} else {
			// Same error rule as the other loaders: an auth failure drops the loader, a fatal one
			// is rethrown, and anything else keeps it for a retry.
			if (activityData.getDataLoader().hasAuthorizationException()) {
				activityData.setDataLoader(null);
				showDialog(AUTHENTICATION_FAILURE_DIALOG_ID);
			} else if (activityData.getDataLoader().hasFatalException()) {
				throw new RuntimeException(activityData.getDataLoader().getError());
			} else {
				showDialog(SERVER_CONNECTION_FAILURE_DIALOG_ID);
			}

		}

	}

	/**
	 * Ignored while any dialog is flagged as shown, so a tap cannot stack a second chooser; the
	 * stop is stored in activityData so it survives recreation.
	 */
	public void displayStopInfo(GeoLocatedStop geoLocatedStop) {
		if (!activityData.isAnyDialogShown()) {
			activityData.setGeoLocatedStop(geoLocatedStop);
			displayStopInfo();
		}
	}

	/**
	 * Narrows the chosen stop to one route and one direction. With exactly one active route, the
	 * route dialog is skipped, and with one direction for it, the direction dialog is too. Any
	 * other route count, including zero, opens the route dialog.
	 */
	public void displayStopInfo() {

		if (activityData.getGeoLocatedStop().getActiveRoutes().size() == 1) {

			activityData.setRouteId(activityData.getGeoLocatedStop().getActiveRoutes().get(0));

			// The stop's map is keyed by route id, and each list holds one entry per direction
			// served at this stop.
			List<GeoLocatedNameAndExternalSystemId> glnsList = activityData.getGeoLocatedStop().getGlnsMap()
					.get(activityData.getRouteId());

			if (glnsList.size() == 1) {
				activityData.setGlnForScheduleDisplay(glnsList.get(0));
				showStopTimes();
			} else {
				EasyTracker.getInstance().setContext(context);
				EasyTracker.getTracker().trackView("/routeStopDirectionsDialog");
				showDialog(ROUTE_STOP_DIRECTIONS_DIALOG);
			}

		} else {
			showDialog(ROUTE_FOR_STOP_DIALOG);
		}
	}
	

	/**
	 * Schedules the next tick so that run starts are TIMER_DELAY_MILLIS apart. Example: 10000 ms
	 * since the last start gives a 5000 ms delay; 14700 ms gives 300, which is below the 500
	 * threshold and becomes 100; more than 15000 ms runs after 100 ms.
	 */
	private void checkTimer() {
		long nowMillis = System.currentTimeMillis();
		if ((nowMillis - lastTimerRun) > TIMER_DELAY_MILLIS) {
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					timerMethod();
				}
			}, TIMER_DELAY_RUN_NOW);
		} else {
			long delayMillis = TIMER_DELAY_MILLIS - (nowMillis - lastTimerRun);
			if (delayMillis < TIMER_DELAY_RUN_NOW_THRESHOLD) {
				delayMillis = TIMER_DELAY_RUN_NOW;
			}
			myTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					timerMethod();
				}
			}, delayMillis);
		}
	}

	/**
	 * Shows times for the chosen stop direction, fetching fresh ones first when the cached copy is
	 * stale; it does nothing if no direction is chosen or the times dialog is already up.
	 */
	private void showStopTimes() {
		if (activityData.getGlnForScheduleDisplay() != null && !activityData.ismShownStopTimesDialog()) {
			Date now = new Date();
			// We want to refresh stop times if they are older than 2 minutes
			if (now.getTime() - activityData.getGlnForScheduleDisplay().getLastUpdate().getTime() > 120 * 1000) {
				// Example: a last update 150000 ms ago exceeds 120000, so a refresh runs and its
				// completion callback shows the dialog.
				activityData.setStopRefreshLoader(new StopRefreshLoader(this, activityData.getRouteId()));
				activityData.getStopRefreshLoader().execute();
			} else {
				EasyTracker.getInstance().setContext(context);
				EasyTracker.getTracker().trackView("/displayStopTimes");
				showDialog(STOP_TIMES_DIALOG);
			}
		}
	}

	/**
	 * Runs on the UI thread after each timerMethod: it redraws the map with any new positions,
	 * then arms the next tick unless onPause has cleared myTimer.
	 */
	private Runnable timerTick = new Runnable() {
		public void run() {
			if (mapView != null) {
				mapView.invalidate();
			}
			if (myTimer != null) {
				checkTimer();
			}
		}
	};

	/**
	 * Body of each tick, run on the Timer's background thread. It fetches vehicle positions and,
	 * less often, stop schedules into ScheduleData, and reports any failure to analytics instead
	 * of throwing. It then hands back to the UI thread.
	 */
	private void timerMethod() {

		// Stamped at the start, so checkTimer measures spacing from run start to run start.
		lastTimerRun = (new Date()).getTime();

		if (!timerRunning) {
			timerRunning = true;

			if ((lastVehicleRefresh == 0)
					|| ((lastTimerRun - lastVehicleRefresh) > VEHICLE_REFRESH_MILLIS)) {
				try {
					ScheduleData.loadVehiclePositions();
					// The timestamp moves only after a successful load, so a failed fetch is tried
					// again on a later tick. A value of 0 forces a fetch on the first tick. It is
					// the run's start, so a slow fetch does not push the next one a tick later.
					lastVehicleRefresh = lastTimerRun;
				} catch (HTTPForbiddenAccessException ce) {
					// Each failure is only reported, with the fatal flag false; the chain keeps
					// running and the next due tick tries again.
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'loadVehiclePositions'", ce,
							false);
				} catch (FatalException fe) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'loadVehiclePositions'", fe,
							false);
				} catch (ServerConnectionException sce) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'loadVehiclePositions'", sce,
							false);
				} catch (JSONException je) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'loadVehiclePositions'", je,
							false);
				} catch (Throwable t) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker()
							.trackException("Exception in 'loadVehiclePositions'", t, false);
				}
			}

			if ((lastStopScheduleRefresh == 0)
					|| ((lastTimerRun - lastStopScheduleRefresh) > STOP_SCHEDULE_REFRESH_MILLIS)) {
				try {
					// As with vehicles, the schedule timestamp moves only when the refresh
					// succeeds.
					ScheduleData.refreshStopSchedules();
					lastStopScheduleRefresh = lastTimerRun;
				} catch (HTTPForbiddenAccessException ce) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'refreshStopSchedules'",
							ce, false);
				} catch (FatalException fe) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'refreshStopSchedules'",
							fe, false);
				} catch (ServerConnectionException sce) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'refreshStopSchedules'",
							sce, false);
				} catch (JSONException je) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'refreshStopSchedules'",
							je, false);
				} catch (Throwable t) {
					EasyTracker.getInstance().setContext(context);
					EasyTracker.getTracker().trackException("Exception in 'refreshStopSchedules'",
							t, false);
				}
			}
			// Reached after both refreshes even when they failed, since every Throwable is caught
			// above.
			timerRunning = false;
		}

		// The next tick is armed from the UI thread through timerTick, only after this run has
		// finished, so ticks never overlap. onPause sets myTimer to null, which ends the chain.
		if (myTimer != null) {
			runOnUiThread(timerTick);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart for EasyTracker's tracking of this activity.
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onPause() {

		if (mapView != null) {
			final SharedPreferences.Editor edit = mPrefs.edit();
			// Saves tile source, center, zoom and the location and compass states;
			// buildScreenLayout and onResume read them back.
			edit.putString("tilesource", mapView.getTileProvider().getTileSource().name());
			// The center is stored as E6 integers, the form the GeoPoint constructor in
			// buildScreenLayout takes.
			edit.putInt("centerLat", mapView.getBoundingBox().getCenter().getLatitudeE6());
			edit.putInt("centerLon", mapView.getBoundingBox().getCenter().getLongitudeE6());
			edit.putInt("zoomLevel", mapView.getZoomLevel());
			edit.putBoolean("showLocation", mLocationOverlay.isMyLocationEnabled());
			edit.putBoolean("showCompass", mLocationOverlay.isCompassEnabled());
			edit.commit();
		}

		if (mLocationOverlay != null) {
			// Location and compass are switched off while paused; onResume turns them back on from
			// the settings just saved.
			mLocationOverlay.disableMyLocation();
			mLocationOverlay.disableCompass();
		}

		if (myTimer != null) {
			myTimer.cancel();
		}
		if (myTimer != null) {
			myTimer.purge();
		}
		// Nulling myTimer stops timerMethod and timerTick from arming another tick, and lets
		// onResume start a new chain.
		myTimer = null;

		super.onPause();

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		OnTimeActivityData data = null;
		if (activityData != null) {
			if (activityData.getDataLoader() != null) {
				activityData.getDataLoader().setActivity(null);
			}
			if (activityData.getStopLoader() != null) {
				activityData.getStopLoader().setActivity(null);
			}
			if (activityData.getStopRefreshLoader() != null) {
				activityData.getStopRefreshLoader().setActivity(null);
			}
			data = activityData;
		}
		return data;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mLocationOverlay is null until the main layout exists, for example while the client
		// chooser is still open; the preferences are reread here.
		if (mLocationOverlay != null) {
			mPrefs = getSharedPreferences("dorlaren.android.ontime.trinityshuttleontime", 0);
			if (mPrefs.getBoolean("showLocation", true)) {
				mLocationOverlay.enableMyLocation();
			}
			if (mPrefs.getBoolean("showCompass", false)) {
				mLocationOverlay.enableCompass();
			}

		}

		// Restarts the chain stopped by onPause; since lastTimerRun is kept, a quick pause and
		// resume does not bring the next tick forward.
		if (myTimer == null) {
			myTimer = new Timer();
			checkTimer();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		// Overlay menu items get ids offset by MENU_LAST_ID, so they cannot collide with this
		// activity's own ids, which are all below it.
		mapView.getOverlayManager().onCreateOptionsMenu(pMenu, MENU_LAST_ID, mapView);

		pMenu.add(0, MENU_LOCATION, 0, R.string.change_location).setIcon(android.R.drawable.ic_menu_preferences);

		pMenu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu pMenu) {
		mapView.getOverlayManager().onPrepareOptionsMenu(pMenu, MENU_LAST_ID, mapView);

		return super.onPrepareOptionsMenu(pMenu);
	}

	/** Menu id for the show samples option. */
	private static final int MENU_SAMPLES = 2;

	/** Menu id for the change location option. */
	private static final int MENU_LOCATION = 4;

	/** Menu id for the about option. */
	private static final int MENU_ABOUT = 3;

	/** Menu id offset for the overlay menu items. */
	private static final int MENU_LAST_ID = 5;

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

		// Subtracting the offset turns an item id back into the overlay's own menu id.
		final int overlayItemId = item.getItemId() - MENU_LAST_ID;
		if (overlayItemId == MyLocationOverlay.MENU_MY_LOCATION) {
			// The toast reads the state before the overlay manager handles the item at the end of
			// this method, so its text names the mode being switched to.
			Toast.makeText(
					this,
					mLocationOverlay.isMyLocationEnabled() ? R.string.set_mode_hide_me
							: R.string.set_mode_show_me, Toast.LENGTH_LONG).show();

		} else if (overlayItemId == TilesOverlay.MENU_OFFLINE) {

			Toast.makeText(
					this,
					mapView.useDataConnection() ? R.string.set_mode_offline
							: R.string.set_mode_online, Toast.LENGTH_LONG).show();

		}
		switch (item.getItemId()) {
		case MENU_LOCATION: {
			Intent i = new Intent(this, ClientLocationActivity.class);
			// The same chooser as at first start; onActivityResult treats the result as a client
			// switch because a client id is already stored.
			startActivityForResult(i, CLIENT_LOCATION_ACTIVITY);
			return true;
		}
		case MENU_ABOUT:
			showDialog(DIALOG_ABOUT_ID);
			return true;
		}
		// Any other item, including the two toggles toasted above, goes to the overlay manager.
		return mapView.getOverlayManager().onOptionsItemSelected(item, MENU_LAST_ID, mapView);
	}

	/**
	 * Needs LOADING_DIALOG to have been created in this instance, since loadDialog is set nowhere
	 * else.
	 */
	public void setLoadDialogPercent(int currentPercent) {
		loadDialog.setProgress(currentPercent);
	}

	public void setStopDialogPercent(int currentPercent) {
		stopDialog.setProgress(currentPercent);
	}

	/**
	 * Builds each managed dialog and sets its shown flag in activityData. Every dismiss path
	 * clears the flag and calls removeDialog, so the next showDialog rebuilds the dialog from
	 * current data. Cases whose data is missing break out and return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case LOADING_DIALOG:
			activityData.setmShownDataLoaderDialog(true);
			loadDialog = new ProgressDialog(OnTimeActivity.this);
			loadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadDialog.setMessage("Refreshing data from server...");
			loadDialog.setCancelable(false);
			loadDialog.setProgress(0);
			loadDialog.show();
			return loadDialog;
		case STOP_LOADING_DIALOG:
			activityData.setmShownStopLoaderDialog(true);
			stopDialog = new ProgressDialog(OnTimeActivity.this);
			stopDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			stopDialog.setMessage("Loading routes from server...");
			stopDialog.setCancelable(false);
			stopDialog.setProgress(0);
			stopDialog.show();
			return stopDialog;
		case DIALOG_ABOUT_ID:
			return new AlertDialog.Builder(OnTimeActivity.this).setTitle(R.string.app_name)
					.setMessage(R.string.about_message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		case ROUTE_CHOOSER_DIALOG:
			if (ScheduleData.getRouteNames() != null && ScheduleData.getRouteSelections() != null) {
				// create a dialog
				activityData.setmShownRouteChooserDialog(true);
				final String[] routeNames = ScheduleData.getRouteNames();
				// A copy, so checking items changes nothing until OK; Cancel simply discards it.
				final boolean[] selections = ScheduleData.getRouteSelections()
						.clone();
				return new AlertDialog.Builder(context)
						.setTitle("Select routes")
						.setMultiChoiceItems(routeNames, selections,
								new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(DialogInterface dialog, int position,
											boolean isChecked) {
										// position also indexes ScheduleData.routes, so the route
										// names must be in the same order.
										selections[position] = isChecked;
										EasyTracker.getInstance().setContext(context);
										if (isChecked) {
											EasyTracker.getTracker().trackEvent("Clicks", "Routes",
													ScheduleData.routes[position].getName(), 1L);
										} else {
											EasyTracker.getTracker().trackEvent("Clicks", "Routes",
													ScheduleData.routes[position].getName(), 0L);
										}

									}
								})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(ROUTE_CHOOSER_DIALOG);
								activityData.setmShownRouteChooserDialog(false);
								EasyTracker.getInstance().setContext(context);
								EasyTracker.getTracker().trackEvent("Clicks", "Routes", "OK",
										null);
								final SharedPreferences.Editor edit = mPrefs.edit();
								// Only routes whose checked state changed are touched: their
								// overlay visibility, ScheduleData's selection and the saved
								// Route_ flag keyed by route oid.
								for (int i = 0; i < ScheduleData.routeNames.length; i++) {
									if (selections[i] != ScheduleData.getRouteSelections()[i]) {
										if (selections[i]) {
											ScheduleData.getRouteOverlays()[i].setVisible(true);
											ScheduleData.addSelectedRoute(i);
											edit.putBoolean("Route_" + ScheduleData.routes[i].
													getOid(), true);
										} else {
											ScheduleData.getRouteOverlays()[i].setVisible(false);
											ScheduleData.removeSelectedRoute(i);
											edit.putBoolean("Route_" + ScheduleData.routes[i].
													getOid(), false);
										}
									}
								}
								edit.commit();

								// If the changes left pending adds in ScheduleData, a StopLoader
								// fetches them and its completion recenters the map; with nothing
								// pending, the map is recentered here.
								if (ScheduleData.getPendingAdds().size() > 0) {
									activityData.setStopLoader(new StopLoader(
											(OnTimeActivity) context));
									activityData.getStopLoader().execute();
								} else {
									mapView.getController().setCenter(ScheduleData.getMapCenter());
									routeTitle.setText(ScheduleData.getRouteTitle());
									mapView.postInvalidate();
								}

							}

						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EasyTracker.getInstance().setContext(context);
								EasyTracker.getTracker().trackEvent("Clicks", "Routes", "Cancel",
										null);
								removeDialog(ROUTE_CHOOSER_DIALOG);
								activityData.setmShownRouteChooserDialog(false);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(ROUTE_CHOOSER_DIALOG);
								activityData.setmShownRouteChooserDialog(false);
							}
						}).create();
			}
			break;
		case STOP_CHOOSER_DIALOG:
			if (ScheduleData.getRouteNames() != null && ScheduleData.getRouteSelections() != null) {

				activityData.setmShownStopChooserDialog(true);
				// Create the dialog
				return new AlertDialog.Builder(context).setTitle("Select a stop")
						.setItems(ScheduleData.getStopNames(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface myDialog, int position) {
								removeDialog(STOP_CHOOSER_DIALOG);
								activityData.setmShownStopChooserDialog(false);

								activityData.setGeoLocatedStop(ScheduleData.getGeoLocatedStops().get(position));

								EasyTracker.getInstance().setContext(context);
								EasyTracker.getTracker().trackEvent("Clicks", "Stops",
										activityData.getGeoLocatedStop().getName(), 1L);
								// Get the route and display the stop
								// times
								displayStopInfo();
								// The map centers on the chosen stop after displayStopInfo has
								// opened whatever dialog comes next.
								mapView.getController().setCenter(
										activityData.getGeoLocatedStop().getmLocation());
								// Restarting the chain with lastTimerRun at 0 makes a tick fire
								// after 100 ms; the refresh intervals are unchanged, so that tick
								// fetches only what is already due.
								if (myTimer != null) {
									myTimer.cancel();
									myTimer.purge();
									myTimer = new Timer();
									lastTimerRun = 0l;
									checkTimer();
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								EasyTracker.getInstance().setContext(context);
								EasyTracker.getTracker()
										.trackEvent("Clicks", "Stops", "Cancel", null);
								removeDialog(STOP_CHOOSER_DIALOG);
								activityData.setmShownStopChooserDialog(false);

							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							public void onCancel(DialogInterface dialog) {
								removeDialog(STOP_CHOOSER_DIALOG);
								activityData.setmShownStopChooserDialog(false);
							}

						}).create();
			}
			break;
		case NO_ROUTES_SELECTED_DIALOG:
			activityData.setmShownNoRoutesSelectedDialog(true);
			return new AlertDialog.Builder(context).setTitle("Select a stop")
					.setMessage("Please select a route first.")
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(NO_ROUTES_SELECTED_DIALOG);
							activityData.setmShownNoRoutesSelectedDialog(false);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(NO_ROUTES_SELECTED_DIALOG);
							activityData.setmShownNoRoutesSelectedDialog(false);
						}
					}).create();
		case ROUTE_STOP_DIRECTIONS_DIALOG:
			// Needs the route, the stop and a loaded schedule; if a request for this dialog comes
			// without them, it is skipped.
			if (activityData != null && activityData.getRouteId() != null
					&& activityData.getGeoLocatedStop() != null && ScheduleData.isInitialized()) {
				activityData.setmShownRouteStopDirectionsDialog(true);
				// Create the dialog
				String title = "Route: " + ScheduleData.getRouteById(
						activityData.getRouteId()).getName();

				title = title + "\nStop: " + activityData.getGeoLocatedStop().getName();
				return new AlertDialog.Builder(context)
						.setTitle(title)
						.setItems(activityData.getGeoLocatedStop()
								.getDirectionNames(activityData.getRouteId()),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface myDialog, int position) {
										removeDialog(ROUTE_STOP_DIRECTIONS_DIALOG);
										activityData.setmShownRouteStopDirectionsDialog(false);
										// position is used as an index into the stop's list for
										// this route, so getDirectionNames must list directions in
										// that order.
										activityData.setGlnForScheduleDisplay(activityData
												.getGeoLocatedStop()
												.getGlnsMap()
												.get(activityData.getRouteId())
												.get(position));
										showStopTimes();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(ROUTE_STOP_DIRECTIONS_DIALOG);
								activityData.setmShownRouteStopDirectionsDialog(false);
							}
						}).create();
			}
			break;
		case WALKING_OR_DRIVING_DIRECTIONS_DIALOG:
			if (activityData != null && activityData.getGlnForScheduleDisplay() != null
					&& activityData.getGlnForScheduleDisplay().getGeoLocatedStop() != null
					&& ScheduleData.isInitialized()) {
				activityData.setmShownWalkingOrDrivingDirectionsDialog(true);
				// Create the dialog
				return new AlertDialog.Builder(context)
						.setTitle("Would you like walking or driving directions?")
						.setItems(new String[] { "Walking", "Driving" },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface myDialog, int position) {
										removeDialog(WALKING_OR_DRIVING_DIRECTIONS_DIALOG);
										activityData
												.setmShownWalkingOrDrivingDirectionsDialog(false);
										// Builds google.navigation:ll=lat,lon; walking appends
										// &mode=w, for example ll=1.5,2.5&mode=w, while driving
										// leaves the mode off.
										String uri = "google.navigation:ll="
												+ activityData.getGlnForScheduleDisplay()
														.getGeoLocatedStop().getLat()
												+ ","
												+ activityData.getGlnForScheduleDisplay()
														.getGeoLocatedStop().getLon();
										EasyTracker.getInstance().setContext(context);
										if (position == 0) {
											uri += "&mode=w";
											EasyTracker.getTracker().trackView(
													"/walkingDirections");
										} else {
											EasyTracker.getTracker().trackView(
													"/drivingDirections");
										}
										// The Directions button leading here exists only when
										// buildScreenLayout found a handler for this scheme.
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
												.parse(uri)));
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(WALKING_OR_DRIVING_DIRECTIONS_DIALOG);
								activityData.setmShownWalkingOrDrivingDirectionsDialog(false);
							}
						}).create();
			}
			break;
		case STOP_TIMES_DIALOG:
			if (activityData != null && activityData.getRouteId() != null
					&& activityData.getGlnForScheduleDisplay() != null
					&& activityData.getGlnForScheduleDisplay().getGeoLocatedStop() != null
					&& ScheduleData.isInitialized()) {
				activityData.setmShownStopTimesDialog(true);
				SimpleRoute route = ScheduleData.getRouteById(activityData.getRouteId());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Stop Times");
				String message = "Route:\n" + route.getName() + "\n\nStop:\n"
						+ activityData.getGlnForScheduleDisplay().getName();
				// A null direction, or one equal to ANY, adds nothing to the stop line.
				if (activityData.getGlnForScheduleDisplay().getDirection() != null
						&& !activityData.getGlnForScheduleDisplay().getDirection().equals("ANY")) {
					message += " (" + activityData.getGlnForScheduleDisplay().getDirection() + ")";
				}
				message += "\n\nDepartures:\n"
						+ activityData.getGlnForScheduleDisplay().getFormattedSchedule();
				builder.setMessage(message);
				if (ScheduleData.isGoogleNavigationInstalled()) {
					builder.setPositiveButton("Directions to Stop",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(STOP_TIMES_DIALOG);
									activityData.setmShownStopTimesDialog(false);
									EasyTracker.getInstance().setContext(context);
									EasyTracker.getTracker().trackView(
											"/walkingDrivingDirectionsDialog");
									// The times dialog is removed first, so the directions dialog
									// does not stack on it.
									showDialog(WALKING_OR_DRIVING_DIRECTIONS_DIALOG);
								}
							});
				}
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(STOP_TIMES_DIALOG);
						activityData.setmShownStopTimesDialog(false);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						removeDialog(STOP_TIMES_DIALOG);
						activityData.setmShownStopTimesDialog(false);
					}
				});
				return builder.create();
			}
			break;
		case ROUTE_FOR_STOP_DIALOG:
			if (activityData != null && activityData.getGeoLocatedStop() != null
					&& ScheduleData.isInitialized()) {
				activityData.setmShownRouteForStopDialog(true);
				// Create the dialog
				return new AlertDialog.Builder(context)
						.setTitle("Select a route")
						.setItems(activityData.getGeoLocatedStop().getRouteNames(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface myDialog, int position) {
										removeDialog(ROUTE_FOR_STOP_DIALOG);
										activityData.setmShownRouteForStopDialog(false);
										activityData.setRouteId(activityData.getGeoLocatedStop()
												.getActiveRoutes().get(position));

										List<GeoLocatedNameAndExternalSystemId> glnsList = activityData
												.getGeoLocatedStop().getGlnsMap()
												.get(activityData.getRouteId());

										if (glnsList.size() == 1) {
											activityData.setGlnForScheduleDisplay(glnsList.get(0));
											showStopTimes();
										} else {
											EasyTracker.getInstance().setContext(context);
											EasyTracker.getTracker().trackView(
													"/routeStopDirectionsDialog");
											showDialog(ROUTE_STOP_DIRECTIONS_DIALOG);
										}
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(ROUTE_FOR_STOP_DIALOG);
								activityData.setmShownRouteForStopDialog(false);
							}
						}).create();
			}
			break;
		case STOP_REFRESH_DIALOG:
			// An indeterminate progress dialog; onStopRefreshDataLoaderTaskCompleted removes it
			// when its flag is set.
			activityData.setmShownStopRefreshDialog(true);
			// Create the dialog
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("Refreshing schedule data. Please wait...");
			progress.setCancelable(false);
			return progress;
		case AUTHENTICATION_FAILURE_DIALOG_ID:
			activityData.setmShownAuthorizationFailureDialog(true);
			// Not cancelable, so the only way out is OK, which leaves the app.
			return new AlertDialog.Builder(OnTimeActivity.this)
					.setTitle(getString(R.string.application_auth_error_title))
					.setCancelable(false)
					.setMessage(getString(R.string.application_auth_error_message))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(AUTHENTICATION_FAILURE_DIALOG_ID);
							activityData.setmShownAuthorizationFailureDialog(false);

							// removes the backstack so users can't hit back
							// and get back into the application
							startActivity(new Intent(context, FinActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();
						}
					}).create();
		case SERVER_CONNECTION_FAILURE_DIALOG_ID:
			activityData.setmShownServerConnectionErrorDialog(true);
			return new AlertDialog.Builder(OnTimeActivity.this)
					.setTitle(getString(R.string.server_connection_error_title))
					.setCancelable(false)
					.setMessage(getString(R.string.server_connection_error_message))
					.setPositiveButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(SERVER_CONNECTION_FAILURE_DIALOG_ID);
									activityData.setmShownServerConnectionErrorDialog(false);
									// Cancel drops any loader a failure left in place, then leaves
									// the app.
									if (activityData.getDataLoader() != null) {
										activityData.setDataLoader(null);
									}
									if (activityData.getStopLoader() != null) {
										activityData.setStopLoader(null);
									}
									if (activityData.getStopRefreshLoader() != null) {
										activityData.setStopRefreshLoader(null);
									}
									// removes the backstack so users can't hit
									// back and get back into the application
									startActivity(new Intent(context, FinActivity.class)
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								}
							})
					.setNegativeButton(getString(R.string.try_again),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(SERVER_CONNECTION_FAILURE_DIALOG_ID);
									activityData.setmShownServerConnectionErrorDialog(false);
									// Try again builds a fresh loader for each one a failure left
									// in place instead of running the old object again; the
									// refresh loader keeps its route id.
									if (activityData.getDataLoader() != null) {
										activityData.setDataLoader(new DataLoader(
												(OnTimeActivity) context));
										activityData.getDataLoader().execute();
									}
									if (activityData.getStopLoader() != null) {
										activityData.setStopLoader(new StopLoader(
												(OnTimeActivity) context));
										activityData.getStopLoader().execute();
									}
									if (activityData.getStopRefreshLoader() != null) {
										activityData.setStopRefreshLoader(new StopRefreshLoader(
												(OnTimeActivity) context, activityData
														.getStopRefreshLoader().getRouteId()));
										activityData.getStopRefreshLoader().execute();
									}
								}
							}).create();

		}
		return null;
	}

	/**
	 * Handles the client chooser's result, both at first start and when the client is changed from
	 * the menu.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == CLIENT_LOCATION_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				// This local shadows the mPrefs field and reads the same file.
				SharedPreferences mPrefs = getSharedPreferences(
						"dorlaren.android.ontime.trinityshuttleontime", 0);
				final SharedPreferences.Editor edit = mPrefs.edit();
				Long oldClientId = mPrefs.getLong("clientID", 0);
				// A missing extra yields 0, which is stored like any other id.
				Long clientID = intent.getLongExtra("clientID", 0);
				edit.putLong("clientID", clientID);
				ScheduleData.setClientId(clientID);

				// An earlier stored id means a client switch: the saved view is dropped and the
				// map is emptied and reloaded for the new client.
				if (oldClientId != 0l) {
					// New client, clear the cache
					edit.remove("centerLat");
					edit.remove("centerLon");
					edit.remove("zoomLevel");
					// Remove all the routes from the map
					for (int i = 0; i < ScheduleData.getRouteSelections().length; i++) {
						// Route overlays are removed while ScheduleData still holds them, before
						// reinitialize resets it.
						mapView.getOverlays().remove(ScheduleData.getRouteOverlays()[i]);
					}

					// Reset the data
					ScheduleData.reinitialize();

					// Remove the stop and vehicle overlays
					mapView.getOverlays().remove(slo);
					mapView.getOverlays().remove(dlo);

					activityData.setDataLoader(new DataLoader(this));
					// The data loader's completion builds the screen again with the new client's
					// data.
					activityData.getDataLoader().execute();

					// The preferences are committed after the load starts; the new id already
					// reached ScheduleData above.
					edit.commit();
				} else {
					edit.commit();

					// first client chosen: show our main layout
					buildMainScreenLayout();
				}

			} else if (mPrefs.getLong("clientID", 0) == 0) {
				// back out of the whole app if no client id is what got
				// selected
				startActivity(new Intent(this, FinActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}

		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball input goes straight to the map, so mapView must already exist.
		return mapView.onTrackballEvent(event);
	}

	public ResourceProxy getmResourceProxy() {
		return mResourceProxy;
	}

	public SharedPreferences getmPrefs() {
		return mPrefs;
	}

}
