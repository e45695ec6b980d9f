/*
 * Holds the shuttle app's schedule state in static fields and fills it from the remote service.
 * Each remote call sends a cached date key, with a single retry when the service answers forbidden
 * and the key is old. Routes load first into parallel arrays indexed by route offset; stops,
 * schedules and vehicles then load per route. addSelectedRoute and removeSelectedRoute decide
 * which cached stops and vehicles appear in the visible lists returned to the map. initResources
 * must run before stops or vehicles load, since they take its bitmaps.
 */
package dorlaren.android.ontime.trinityshuttleontime.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;

import dorlaren.android.ontime.trinityshuttleontime.overlays.MultiPathOverlay;
import dorlaren.android.ontime.trinityshuttleontime.remote.FatalException;
import dorlaren.android.ontime.trinityshuttleontime.remote.HTTPForbiddenAccessException;
import dorlaren.android.ontime.trinityshuttleontime.remote.ServerConnectionException;
import dorlaren.android.ontime.trinityshuttleontime.remote.SimpleNetworkUtilities;
import dorlaren.android.ontime.trinityshuttleontime.shared.ClientLocation;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedNameAndExternalSystemId;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;
import dorlaren.android.ontime.trinityshuttleontime.shared.MapDisplayVehicle;
import dorlaren.android.ontime.trinityshuttleontime.shared.SimpleRoute;

public class ScheduleData {

	/**
	 * These four arrays are parallel and indexed by route offset, the position in routes after
	 * sorting by route number; loadSimpleRoutes replaces all four together.
	 */
	public static SimpleRoute[] routes;
	public static String[] routeNames;
	public static boolean[] routeSelections;
	public static boolean[] stopsLoadedForRoute;
	private static MultiPathOverlay[] routeOverlays;

	/**
	 * Cached key sent with every request; dateKeyDate is the local time it was fetched and drives
	 * the expiry check in each forbidden-retry block.
	 */
	private static String dateKey = null;
	private static Date dateKeyDate = null;

	/**
	 * One matrix is reused for every vehicle rotation, with its rotation reset each time by
	 * setRotate.
	 */
	private static final Matrix directionRotater = new Matrix();
	private static Bitmap DIRECTION_ARROW;
	private static int DIRECTION_ARROW_WIDTH;
	private static int DIRECTION_ARROW_HEIGHT;
	private static float DIRECTION_ARROW_CENTER_X;
	private static float DIRECTION_ARROW_CENTER_Y;
	private static Bitmap STOPPED_ICON;
	private static int STOPPED_ICON_WIDTH;
	private static int STOPPED_ICON_HEIGHT;
	protected static Bitmap STOP_BITMAP;
	protected static int STOP_BITMAP_WIDTH;
	protected static int STOP_BITMAP_HEIGHT;

	/**
	 * Changed only through setInitialized and reinitialize.
	 */
	private static boolean initialized = false;
	private static boolean googleNavigationInstalled = false;

	/**
	 * Sent with every remote request, with companyLocationId where the call takes it.
	 */
	private static String tdsUser = "shuttleuser";
	private static Long companyLocationId = 54167728L;
	private static Long clientId = 0L;

	/**
	 * Returned by getMapCenter when no route is selected.
	 */
	public static GeoPoint defaultMapCenter = new GeoPoint(
			42.32135979059738, -83.21539917087446);

	/**
	 * Holds route oids, not offsets, and is sent as-is to the vehicle service.
	 */
	private static List<Integer> selectedRoutes = new ArrayList<Integer>();
	/**
	 * Holds route offsets selected before their stops were loaded; loadStops drains it.
	 */
	private static List<Integer> pendingAdds = new ArrayList<Integer>();
	/**
	 * Keyed by GeoLocatedStop.getKey of name, lat and lon, so a stop served by several routes is
	 * one object.
	 */
	private static Map<String, GeoLocatedStop> stops = new HashMap<String, GeoLocatedStop>();
	/**
	 * Keyed by externalSystemId; refreshStopSchedulesFor looks stops up here to update schedules.
	 */
	private static Map<Long, GeoLocatedNameAndExternalSystemId> glnesMap = new HashMap<Long, GeoLocatedNameAndExternalSystemId>();
	/**
	 * Keyed by vehicleId and kept across polls, so each vehicle stays the same object between
	 * updates.
	 */
	private static Map<String, MapDisplayVehicle> vehiclesMap = new HashMap<String, MapDisplayVehicle>();

	/**
	 * The visible subsets that the map draws; an entry stays while its set of active routes is
	 * non-empty.
	 */
	private static List<GeoLocatedStop> currentStopList = new ArrayList<GeoLocatedStop>();
	private static List<MapDisplayVehicle> currentVehicleList = new ArrayList<MapDisplayVehicle>();

	/**
	 * Centers use integer division before the offset, so a width of 25 gives 12 - 0.5 = 11.5;
	 * these values are the pivot for rotating the arrow.
	 */
	public static void initResources(ResourceProxy mResourceProxy) {
		DIRECTION_ARROW = mResourceProxy
				.getBitmap(ResourceProxy.bitmap.direction);
		DIRECTION_ARROW_CENTER_X = DIRECTION_ARROW.getWidth() / 2 - 0.5f;
		DIRECTION_ARROW_CENTER_Y = DIRECTION_ARROW.getHeight() / 2 - 0.5f;
		DIRECTION_ARROW_HEIGHT = DIRECTION_ARROW.getHeight();
		DIRECTION_ARROW_WIDTH = DIRECTION_ARROW.getWidth();
		STOPPED_ICON = mResourceProxy.getBitmap(ResourceProxy.bitmap.stopped);
		STOPPED_ICON_HEIGHT = STOPPED_ICON.getHeight();
		STOPPED_ICON_WIDTH = STOPPED_ICON.getWidth();
		STOP_BITMAP = mResourceProxy.getBitmap(ResourceProxy.bitmap.busstop);
		STOP_BITMAP_HEIGHT = STOP_BITMAP.getHeight();
		STOP_BITMAP_WIDTH = STOP_BITMAP.getWidth();
	}

	/**
	 * Fills the route arrays from the service. A null response leaves the previous arrays
	 * untouched; a body that is not a JSON array becomes ServerConnectionException, while a
	 * missing field in a route raises JSONException.
	 */
	public static void loadSimpleRoutes() throws FatalException,
			ServerConnectionException, HTTPForbiddenAccessException,
			JSONException {
		String simpleRoutesJSON = null;
		try {
			simpleRoutesJSON = SimpleNetworkUtilities.getSimpleRoutes(
					getDateKey(), tdsUser, companyLocationId, clientId);
		} catch (HTTPForbiddenAccessException e1) {
			// Only a key older than 3,500,000 ms is dropped and refetched, and the request is
			// retried once; a newer key means the refusal has another cause, so it is rethrown.
			Date now = new Date();
			if ((now.getTime() - dateKeyDate.getTime()) > 3500000L) {
				dateKey = null;
				simpleRoutesJSON = SimpleNetworkUtilities.getSimpleRoutes(
						getDateKey(), tdsUser, companyLocationId, clientId);
			} else {
				throw e1;
			}
		}
		if (simpleRoutesJSON != null) {
			JSONArray routeArray;
			try {
				routeArray = new JSONArray(simpleRoutesJSON);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			List<SimpleRoute> localRoutes = new ArrayList<SimpleRoute>(
					routeArray.length());
			for (int i = 0; i < routeArray.length(); i++) {
				JSONObject routeJs = routeArray.getJSONObject(i);
				SimpleRoute simpleRoute = new SimpleRoute();
				simpleRoute.setName(routeJs.getString("name"));
				// optInt gives 0 when routeNumber is missing, which the naming loop below treats
				// as unnumbered.
				simpleRoute.setRouteNumber(routeJs.optInt("routeNumber"));
				simpleRoute.setOid(routeJs.getInt("oid"));
				simpleRoute.setMaxLat(routeJs.getDouble("maxLat"));
				simpleRoute.setMaxLon(routeJs.getDouble("maxLon"));
				simpleRoute.setMinLat(routeJs.getDouble("minLat"));
				simpleRoute.setMinLon(routeJs.getDouble("minLon"));
				JSONArray linkArray = routeJs.getJSONArray("links");
				// Each link is a flat lat, lon, lat, lon sequence; createRouteOverlays reads it in
				// pairs.
				Double[][] links = new Double[linkArray.length()][];
				for (int j = 0; j < linkArray.length(); j++) {
					JSONArray linkPoints = linkArray.getJSONArray(j);
					Double[] points = new Double[linkPoints.length()];
					for (int k = 0; k < linkPoints.length(); k++) {
						points[k] = linkPoints.getDouble(k);
					}
					links[j] = points;
				}
				simpleRoute.setLinks(links);
				localRoutes.add(simpleRoute);
			}

			// Sorting by route number fixes every offset used by the arrays, pendingAdds and the
			// add and remove methods.
			Collections.sort(localRoutes, new Comparator<SimpleRoute>() {
				@Override
				public int compare(SimpleRoute o1, SimpleRoute o2) {
					return o1.getRouteNumber().compareTo(o2.getRouteNumber());
				}
			});

			routes = new SimpleRoute[localRoutes.size()];
			routeNames = new String[localRoutes.size()];
			routeSelections = new boolean[localRoutes.size()];
			stopsLoadedForRoute = new boolean[localRoutes.size()];

			int i = 0;
			for (SimpleRoute simpleRoute : localRoutes) {
				routes[i] = simpleRoute;
				// A numbered route is shown as, for example, 3 - Loop; a route with number 0 is
				// shown by its name alone.
				if (simpleRoute.getRouteNumber() != 0) {
					routeNames[i] = simpleRoute.getRouteNumber() + " - "
							+ routes[i].getName();
				} else {
					routeNames[i] = routes[i].getName();
				}
				// Every reload clears all selections and stop-loaded flags, though selectedRoutes
				// and pendingAdds are left as they were.
				routeSelections[i] = false;
				stopsLoadedForRoute[i++] = false;
			}
		}
	}

	/**
	 * Returns null when the service returns nothing, otherwise the clients sorted by name; the
	 * same retry rule as loadSimpleRoutes applies.
	 */
	public static List<ClientLocation> loadClientLocations()
			throws FatalException, ServerConnectionException,
			HTTPForbiddenAccessException, JSONException {
		List<ClientLocation> clientLocations = null;
		String clientLocationsJSON = null;
		try {
			clientLocationsJSON = SimpleNetworkUtilities.getClientLocations(
					getDateKey(), tdsUser, companyLocationId);
		} catch (HTTPForbiddenAccessException e1) {
			Date now = new Date();
			if ((now.getTime() - dateKeyDate.getTime()) > 3500000L) {
				dateKey = null;
				clientLocationsJSON = SimpleNetworkUtilities.getClientLocations(
						getDateKey(), tdsUser, companyLocationId);
			} else {
				throw e1;
			}
		}
		if (clientLocationsJSON != null) {
			JSONArray clientArray;
			try {
				clientArray = new JSONArray(clientLocationsJSON);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			clientLocations = new ArrayList<ClientLocation>(clientArray.length());
			for (int i = 0; i < clientArray.length(); i++) {
				JSONObject clientJs = clientArray.getJSONObject(i);
				ClientLocation clientLocation = new ClientLocation();
				clientLocation.setClientID(clientJs.getLong("clientID"));
				clientLocation.setClientName(clientJs.getString("clientName"));
				clientLocations.add(clientLocation);
			}

			Collections.sort(clientLocations, new Comparator<ClientLocation>() {
				@Override
				public int compare(ClientLocation o1, ClientLocation o2) {
					return o1.getClientName().compareTo(o2.getClientName());
				}
			});
		}
		return clientLocations;
	}

	/**
	 * Fetches a key from the service only when none is cached and stamps dateKeyDate at that
	 * moment; setting dateKey to null forces the next call to fetch again.
	 */
	private static String getDateKey() throws FatalException,
			ServerConnectionException {
		if (dateKey == null) {
			dateKeyDate = new Date();
			dateKey = SimpleNetworkUtilities.getDate();
		}
		return dateKey;
	}

	public static String[] getRouteNames() {
		return routeNames;
	}

	public static boolean[] getRouteSelections() {
		return routeSelections;
	}
	
	
	/**
	 * Returns null rather than an empty array when no stop is visible; names follow
	 * currentStopList order, which addStopsForRoute keeps sorted.
	 */
	public static String[] getStopNames(){
		String[] stopNames;
		if (currentStopList.size() == 0) {
			stopNames = null;
		} else {
			stopNames = new String[currentStopList.size()];
			int i = 0;
			for (GeoLocatedStop gls : currentStopList) {
				stopNames[i++] = gls.getName();
			}
		}	
		return stopNames;
	}

	/**
	 * Needs routes loaded first. The generator is seeded with 32, so route i gets the same colour
	 * on every run as long as the route order stays the same.
	 */
	public static void createRouteOverlays(ResourceProxy mResourceProxy) {
		routeOverlays = new MultiPathOverlay[routes.length];
		Random ran = new Random(32);
		for (int i = 0; i < routes.length; i++) {
			int numberOfLinks = routes[i].getLinks().length;
			routeOverlays[i] = new MultiPathOverlay(Color.BLUE, mResourceProxy,
					numberOfLinks);
			Paint mPaint = new Paint();
			mPaint.setColor(Color.rgb(ran.nextInt(256), ran.nextInt(256),
					ran.nextInt(256)));
			mPaint.setStrokeWidth(8.0f);
			mPaint.setStyle(Paint.Style.STROKE);
			routeOverlays[i].setPaint(mPaint);
			for (int j = 0; j < numberOfLinks; j++) {
				// k steps by two because each link stores latitude then longitude; each link j
				// becomes its own path j within the route's overlay.
				for (int k = 0; k < routes[i].getLinks()[j].length; k = k + 2) {
					GeoPoint gp = new GeoPoint(routes[i].getLinks()[j][k],
							routes[i].getLinks()[j][k + 1]);
					routeOverlays[i].addPoint(gp, j);
				}
			}
		}
	}

	public static MultiPathOverlay[] getRouteOverlays() {
		return routeOverlays;
	}

	/**
	 * Refreshes schedules only for the routes currently marked selected, one request per route.
	 */
	public static void refreshStopSchedules()
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {
		if (routeSelections != null) {
			for (int i = 0; i < routeSelections.length; i++) {
				if (routeSelections[i]) {
					refreshStopSchedulesFor(i);
				}
			}
		}
	}

	/**
	 * Only updates stops already in glnesMap, so loadStopsForRoute must have run for the route;
	 * schedule entries with unknown externalSystemId are skipped. Every stop updated in one call
	 * shares the same update time.
	 */
	public static void refreshStopSchedulesFor(Integer routeOffset)
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {
		String stringJSON = null;
		Integer routeId = null;
		try {
			routeId = routes[routeOffset].getOid();
			stringJSON = SimpleNetworkUtilities.getStopSchedules(getDateKey(),
					tdsUser, companyLocationId, routeId);
		} catch (HTTPForbiddenAccessException e1) {
			Date now = new Date();
			if ((now.getTime() - dateKeyDate.getTime()) > 3500000L) {
				dateKey = null;
				stringJSON = SimpleNetworkUtilities.getStopSchedules(getDateKey(),
						tdsUser, companyLocationId, routeId);
			} else {
				throw e1;
			}
		}
		
		Date updateDate = new Date();
		if (stringJSON != null) {
			JSONArray stopScheduleArray;
			try {
				stopScheduleArray = new JSONArray(stringJSON);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			for (int j = 0; j < stopScheduleArray.length(); j++) {
				JSONObject jStopSchedule = stopScheduleArray.getJSONObject(j);
				Long incomingExtId = jStopSchedule.getLong("externalSystemId");
				GeoLocatedNameAndExternalSystemId stop = glnesMap
						.get(incomingExtId);
				if (stop != null) {
					stop.setFormattedSchedule(jStopSchedule
							.getString("formattedSchedule"));
					stop.setLastUpdate(updateDate);
				}
			}
		}

	}

	/**
	 * Runs in two passes: the first fetches stops for every queued route, and the second shows
	 * them and refreshes their schedules. Each entry leaves the queue through the iterator only
	 * after it succeeds, so if an exception is thrown, the routes not yet handled stay pending.
	 */
	public static void loadStops() throws HTTPForbiddenAccessException,
			FatalException, ServerConnectionException, JSONException {
		// we needed to load selected routes
		// we may need to delay displaying the updated route schedules,
		// until loaded
		if (pendingAdds.size() > 0) {

			for (Integer i : pendingAdds) {
				if (!stopsLoadedForRoute[i]) {
					loadStopsForRoute(i);
				}
			}

			Iterator<Integer> it = pendingAdds.iterator();
			while (it.hasNext()) {
				Integer i = it.next();
				addStopsForRoute(i);
				refreshStopSchedulesFor(i);
				it.remove();
			}
		}

	}

	/**
	 * Returns false only when stops were already loaded; it returns true even for a null response,
	 * in which case the loaded flag stays false and a later call fetches again.
	 */
	public static boolean loadStopsForRoute(int routeOffset)
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {
		String stringJSON = null;
		Integer routeId = null;
		try {

			if (stopsLoadedForRoute[routeOffset]) {
				return false;
			}
			routeId = routes[routeOffset].getOid();
			stringJSON = SimpleNetworkUtilities.getStops(getDateKey(), tdsUser,
					companyLocationId, routeId);
		} catch (HTTPForbiddenAccessException e1) {
			Date now = new Date();
			if ((now.getTime() - dateKeyDate.getTime()) > 3500000L) {
				dateKey = null;
				stringJSON = SimpleNetworkUtilities.getStops(getDateKey(),
						tdsUser, companyLocationId, routeId);
			} else {
				throw e1;
			}
		}

		if (stringJSON != null) {
			JSONArray stopScheduleArray;
			try {
				stopScheduleArray = new JSONArray(stringJSON);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			// Each JSON entry becomes one route-and-direction record; records that share a name
			// and position hang off one shared GeoLocatedStop, grouped per route oid.
			List<GeoLocatedNameAndExternalSystemId> stopList = new ArrayList<GeoLocatedNameAndExternalSystemId>();
			GeoLocatedNameAndExternalSystemId gln;
			Date lastUpdate = new Date();
			double inLat;
			double inLon;
			String inName;
			String searchKey;
			
			
			for (int i = 0; i < stopScheduleArray.length(); i++) {
				JSONObject jStopSchedule = stopScheduleArray.getJSONObject(i);
				gln = new GeoLocatedNameAndExternalSystemId();
				stopList.add(gln);
				gln.setExternalSystemId(jStopSchedule.getLong("externalSystemId"));
				inName = jStopSchedule.getString("name");
				gln.setName(inName);
				gln.setDirection(jStopSchedule.getString("direction"));
				gln.setFormattedSchedule(jStopSchedule.getString("formattedSchedule"));
				gln.setLastUpdate(lastUpdate);
				inLat = jStopSchedule.getDouble("lat");
				inLon = jStopSchedule.getDouble("lon");

				// A repeated externalSystemId replaces the earlier record in the map, so schedule
				// refreshes reach only the latest one.
				glnesMap.put(gln.getExternalSystemId(), gln);
				searchKey = GeoLocatedStop.getKey(inName, inLat, inLon);
				GeoLocatedStop geoLocatedStop = stops.get(searchKey);
				List<GeoLocatedNameAndExternalSystemId> glnsList;
				if (geoLocatedStop == null) {
					geoLocatedStop = new GeoLocatedStop();
					geoLocatedStop.setLat(inLat);
					geoLocatedStop.setLon(inLon);
					geoLocatedStop.setName(gln.getName());
					geoLocatedStop.setmLocation(new GeoPoint(inLat, inLon));
					geoLocatedStop.setScreenCoords(new Point());
					geoLocatedStop.setBitmap(STOP_BITMAP);
					geoLocatedStop.setBitmapHeight(STOP_BITMAP_HEIGHT); 
					geoLocatedStop.setBitmapWidth(STOP_BITMAP_WIDTH);
					// The put is locked on the same map that addStopsForRoute iterates under its
					// own lock.
					synchronized (stops) {
						stops.put(searchKey, geoLocatedStop);
					}
				}
				gln.setGeoLocatedStop(geoLocatedStop);
				// The first record for a route creates that route's list on the stop; later
				// records, such as the other direction, are appended to it.
				if (geoLocatedStop.getRoutes().contains(routeId)) {
					glnsList = geoLocatedStop.getGlnsMap().get(
							routeId);
				} else {
					geoLocatedStop.getRoutes().add(routeId);
					glnsList = new ArrayList<GeoLocatedNameAndExternalSystemId>();
					geoLocatedStop.getGlnsMap().put(routeId,
							glnsList);
				}
				glnsList.add(gln);
			}
			stopsLoadedForRoute[routeOffset] = true;
		}
		
		
		return true;
	}

	/**
	 * Polls vehicles for the oids in selectedRoutes. The response holds one object per route, each
	 * with its mapVehicles. Vehicles are updated in place in vehiclesMap and added to the visible
	 * list; afterwards, vehicles missing from that route's list lose that route.
	 */
	public static void loadVehiclePositions()
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {

		String stringJSON = null;
		Integer routeId;
		try {
			stringJSON = SimpleNetworkUtilities.getVehicles(getDateKey(),
					tdsUser, selectedRoutes);
		} catch (HTTPForbiddenAccessException e1) {
			Date now = new Date();
			if ((now.getTime() - dateKeyDate.getTime()) > 3500000L) {
				dateKey = null;
				stringJSON = SimpleNetworkUtilities.getVehicles(getDateKey(),
						tdsUser, selectedRoutes);
			} else {
				throw e1;
			}
		}

		if (stringJSON != null) {
			JSONArray routeArray;
			try {
				routeArray = new JSONArray(stringJSON);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			for (int i = 0; i < routeArray.length(); i++) {
				JSONObject jRoute = routeArray.getJSONObject(i);
				routeId = jRoute.getInt("routeId");
				JSONArray vehicleArray = jRoute.getJSONArray("mapVehicles");
				List<String> currentVehicleIds = new ArrayList<String>(
						vehicleArray.length());
				for (int y = 0; y < vehicleArray.length(); y++) {
					JSONObject jVehicle = vehicleArray.getJSONObject(y);
					String vehicleId = jVehicle.getString("vehicleId");
					MapDisplayVehicle mdv = vehiclesMap.get(vehicleId);
					if (mdv == null) {
						mdv = new MapDisplayVehicle();
						vehiclesMap.put(vehicleId, mdv);
					}
					mdv.setAssetId(vehicleId);
					currentVehicleIds.add(vehicleId);

					mdv.setAssetName(jVehicle.getString("name"));
					mdv.setLat(jVehicle.getDouble("lat"));
					mdv.setLon(jVehicle.getDouble("lon"));
					mdv.setSpeed(jVehicle.getDouble("speed"));
					// course arrives as a string and is parsed with Float.valueOf; a non-numeric
					// value throws NumberFormatException.
					mdv.setCourse(Float.valueOf(jVehicle.getString("course")));
					mdv.setDisplaySignText(jVehicle.getString("displaySignText"));
					mdv.setRunId(jVehicle.optString("runId"));

					mdv.setmLocation(new GeoPoint(mdv.getLat(), mdv.getLon()));

					mdv.setScreenCoords(new Point());
					// A moving vehicle gets a new copy of the arrow rotated by its course around
					// the arrow's centre; a stopped one shares the single stopped icon.
					if (mdv.getSpeed() > 0.0) {
						directionRotater.setRotate(mdv.getCourse(),
								DIRECTION_ARROW_CENTER_X,
								DIRECTION_ARROW_CENTER_Y);
						mdv.setBitmap(Bitmap.createBitmap(DIRECTION_ARROW, 0,
								0, DIRECTION_ARROW_WIDTH, DIRECTION_ARROW_HEIGHT,
								directionRotater, false));
						mdv.setBitmapHeight(mdv.getBitmap().getHeight());
						mdv.setBitmapWidth(mdv.getBitmap().getWidth());
					} else {

						mdv.setBitmap(STOPPED_ICON);
						mdv.setBitmapHeight(STOPPED_ICON_HEIGHT);
						mdv.setBitmapWidth(STOPPED_ICON_WIDTH);

					}
					if (!mdv.getRoutes().contains(routeId)) {
						mdv.getRoutes().add(routeId);
					}

					// Every selected route that reports the vehicle is active for it, so it stays
					// shown while any of them remains.
					if (!currentVehicleList.contains(mdv)) {
						currentVehicleList.add(mdv);
					}
					if (!mdv.getActiveRoutes().contains(routeId)) {
						mdv.getActiveRoutes().add(routeId);
					}

				}

				// clean up the ones we missed;
				Iterator<MapDisplayVehicle> mdvIterator = currentVehicleList
						.iterator();
				// Only the route just processed is checked, so routes absent from the response
				// leave their vehicles unchanged.
				while (mdvIterator.hasNext()) {
					MapDisplayVehicle mapDisplayVehicle = mdvIterator.next();
					if (mapDisplayVehicle.getActiveRoutes().contains(routeId)
							&& !currentVehicleIds.contains(mapDisplayVehicle
									.getAssetId())) {
						// routeId is an Integer, so remove takes it as a value to match, not as a
						// list index; a vehicle on two routes stays visible until both drop it.
						mapDisplayVehicle.getActiveRoutes().remove(routeId);
						if (mapDisplayVehicle.getActiveRoutes().isEmpty()) {
							mdvIterator.remove();
						}
					}
					if (mapDisplayVehicle.getRoutes().contains(routeId)
							&& !currentVehicleIds.contains(mapDisplayVehicle
									.getAssetId())) {
						mapDisplayVehicle.getRoutes().remove(routeId);
					}
					
				}

			}
		}
	}

	public static List<MapDisplayVehicle> getVehiclePositions() {
		return currentVehicleList;
	}

	public static List<GeoLocatedStop> getGeoLocatedStops() {
		return currentStopList;
	}

	/**
	 * Builds the bounding box of all selected routes and returns its midpoint. For example,
	 * latitudes 42.4 and 42.2 give 42.3, and longitudes 1 and -3 take the mixed-sign branch,
	 * giving 1 - (4 / 2) = -1.
	 */
	public static GeoPoint getMapCenter() {
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;

		for (int i = 0; i < routeSelections.length; i++) {
			if (routeSelections[i]) {
				SimpleRoute sr = routes[i];
				if (sr.getMaxLat() > maxLat) {
					maxLat = sr.getMaxLat();
				}
				if (sr.getMaxLon() > maxLon) {
					maxLon = sr.getMaxLon();
				}
				if (sr.getMinLat() < minLat) {
					minLat = sr.getMinLat();
				}
				if (sr.getMinLon() < minLon) {
					minLon = sr.getMinLon();
				}
			}
		}
		double centerLat;
		double centerLon;
		GeoPoint defaultMapCenter;
		// max or min did not change
		if (maxLat == -Double.MAX_VALUE) {
			defaultMapCenter = ScheduleData.defaultMapCenter;
		} else {
			if ((maxLat > 0d && minLat > 0d) || (maxLat < 0d && minLat < 0d)) {
				centerLat = (maxLat + minLat) / 2;
			} else {
				centerLat = maxLat - ((maxLat - minLat) / 2);
			}
			if ((maxLon > 0d && minLon > 0d) || (maxLon < 0d && minLon < 0d)) {
				centerLon = (maxLon + minLon) / 2;
			} else {
				centerLon = maxLon - ((maxLon - minLon) / 2);
			}
			defaultMapCenter = new GeoPoint(centerLat, centerLon);
		}

		return defaultMapCenter;
	}

	/**
	 * Schedules are refreshed only for routes whose stops this call actually loaded.
	 */
	public static void loadAllStopsForRoutes()
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {
		for (int i = 0; i < routes.length; i++) {
			if (loadStopsForRoute(i)) {
				refreshStopSchedulesFor(i);
			}
		}
	}

	/**
	 * A route whose stops are cached is shown at once; otherwise its offset is queued once for
	 * loadStops, and its vehicles appear on the next vehicle poll.
	 */
	public static void addSelectedRoute(int position) {
		SimpleRoute sr = routes[position];
		routeSelections[position] = true;
		selectedRoutes.add(sr.getOid());
		if (stopsLoadedForRoute[position]) {
			addStopsForRoute(position);
			addVehiclesForRoute(position);
		} else {
			if (!pendingAdds.contains(position)) {
				pendingAdds.add(position);
			}
		}
	}

	/**
	 * Removes the first matching oid by value. For the queue removal below, Integer.valueOf makes
	 * List.remove take the value, not an index.
	 */
	public static void removeSelectedRoute(int position) {
		SimpleRoute sr = routes[position];
		routeSelections[position] = false;
		selectedRoutes.remove(sr.getOid());
		// A route dropped before its stops were loaded leaves the queue too.
		pendingAdds.remove(Integer.valueOf(position));
		if (stopsLoadedForRoute[position]) {
			removeStopsForRoute(position);
			removeVehiclesForRoute(position);
		}
	}

	/**
	 * Marks the route active on every cached stop that serves it and re-sorts the visible list
	 * only when a new stop entered it, which relies on GeoLocatedStop being Comparable.
	 */
	public static void addStopsForRoute(int routeOffset) {
		synchronized (stops) {
			Integer routeId = routes[routeOffset].getOid();
			Iterator<GeoLocatedStop> it = stops.values().iterator();
			boolean addedStop = false;
			while (it.hasNext()) {
				GeoLocatedStop geoLocatedStop = it.next();
				if (geoLocatedStop.getRoutes().contains(routeId)) {
					geoLocatedStop.getActiveRoutes().add(routeId);
					if (!currentStopList.contains(geoLocatedStop)) {
						currentStopList.add(geoLocatedStop);
						addedStop = true;
					}
				}
			}
			if (addedStop) {
				Collections.sort(currentStopList);
			}
		}
	}

	/**
	 * Re-shows only vehicles already in vehiclesMap from earlier polls that listed this route.
	 */
	private static void addVehiclesForRoute(int routeOffset) {
		Integer routeId = routes[routeOffset].getOid();
		Iterator<MapDisplayVehicle> it = vehiclesMap.values().iterator();
		MapDisplayVehicle mdv;
		while (it.hasNext()) {
			mdv = it.next();
			if (mdv.getRoutes().contains(routeId)) {
				mdv.getActiveRoutes().add(routeId);
				if (!currentVehicleList.contains(mdv)) {
					currentVehicleList.add(mdv);
				}
			}
		}
	}

	/**
	 * A stop shared with another still-active route keeps that route and stays visible.
	 */
	private static void removeStopsForRoute(int routeOffset) {
		Integer routeId = routes[routeOffset].getOid();
		Iterator<GeoLocatedStop> it = currentStopList.iterator();
		while (it.hasNext()) {
			GeoLocatedStop geoLocatedStop = it.next();
			if (geoLocatedStop.getActiveRoutes().contains(routeId)) {
				geoLocatedStop.getActiveRoutes().remove(routeId);
				if (geoLocatedStop.getActiveRoutes().size() == 0) {
					it.remove();
				}
			}
		}
	}

	private static void removeVehiclesForRoute(int routeOffset) {
		Integer routeId = routes[routeOffset].getOid();
		Iterator<MapDisplayVehicle> it = currentVehicleList.iterator();
		MapDisplayVehicle mdv;
		while (it.hasNext()) {
			mdv = it.next();
			if (mdv.getActiveRoutes().contains(routeId)) {
				mdv.getActiveRoutes().remove(routeId);
				if (mdv.getActiveRoutes().size() == 0) {
					it.remove();
				}
			}
		}

	}

	public static List<Integer> getPendingAdds() {
		return pendingAdds;
	}

	/**
	 * Linear search by oid that stops at the first match; returns null when no route has that id.
	 */
	public static SimpleRoute getRouteById(Integer routeId) {
		SimpleRoute route = null;
		for (int i = 0; i < routes.length && route == null; i++) {
			if (routes[i].getOid().equals(routeId)) {
				route = routes[i];
			}
		}
		return route;
	}

	/**
	 * Returns an empty string for no selection, the route's own name for one, All Routes when the
	 * count equals the number of routes, and Multiple Routes otherwise.
	 */
	public static String getRouteTitle() {
		return (selectedRoutes == null || selectedRoutes.size() == 0) ? ""
				: ((selectedRoutes.size() == 1) ? getRouteById(
						selectedRoutes.get(0)).getName()
						: ((selectedRoutes.size() == routes.length) ? "All Routes"
								: "Multiple Routes"));
	}

	/**
	 * Matches by identity, so the argument must be the same instance held in routes; any other
	 * route refreshes nothing.
	 */
	public static void refreshStopSchedulesForRoute(SimpleRoute route)
			throws HTTPForbiddenAccessException, FatalException,
			ServerConnectionException, JSONException {
		boolean finished = false;
		for (int i = 0; i < routes.length && !finished; i++) {
			if (routes[i] == route) {
				finished = true;
				refreshStopSchedulesFor(i);
			}
		}
	}

	/**
	 * Replaces the collections with new empty ones rather than clearing them, so lists handed out
	 * earlier by the getters keep their old contents. The date key, client id, bitmaps and
	 * navigation flag are kept.
	 */
	public static void reinitialize() {
		initialized = false;
		ScheduleData.routes = null;
	    ScheduleData.routeNames = null;
	    ScheduleData.routeSelections = null;
	    ScheduleData.stopsLoadedForRoute = null;
	    ScheduleData.routeOverlays = null;

	    ScheduleData.selectedRoutes = new ArrayList<Integer>();
	    ScheduleData.pendingAdds = new ArrayList<Integer>();
	    ScheduleData.stops = new HashMap<String, GeoLocatedStop>();
	    ScheduleData.glnesMap = new HashMap<Long, GeoLocatedNameAndExternalSystemId>();
	    ScheduleData.vehiclesMap = new HashMap<String, MapDisplayVehicle>();

	    ScheduleData.currentStopList = new ArrayList<GeoLocatedStop>();
	    ScheduleData.currentVehicleList = new ArrayList<MapDisplayVehicle>();
		
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean initialized) {
		ScheduleData.initialized = initialized;
	}

	public static boolean isGoogleNavigationInstalled() {
		return googleNavigationInstalled;
	}

	public static void setGoogleNavigationInstalled(
			boolean googleNavigationInstalled) {
		ScheduleData.googleNavigationInstalled = googleNavigationInstalled;
	}

	public static Long getClientId() {
		return clientId;
	}

	public static void setClientId(Long clientId) {
		ScheduleData.clientId = clientId;
	}

}
