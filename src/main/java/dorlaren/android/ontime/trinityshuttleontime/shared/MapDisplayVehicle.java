/*
 * Holds one vehicle's reported position, motion and labels together with what drawing it needs: a
 * GeoPoint, the last stored screen coordinates, and a bitmap with its size. The two route lists
 * are created empty with the object, have no setters, and are handed out as the live lists, so
 * callers fill them through getRoutes and getActiveRoutes. Asset name, sign text and run id have
 * setters only.
 */
package dorlaren.android.ontime.trinityshuttleontime.shared;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A live vehicle as the map draws it. routes holds the oids of the routes it was reported on,
 * activeRoutes those of the selected routes it shows for.
 */
public class MapDisplayVehicle {
	private String assetId;
	private String assetName;
	/**
	 * lat and lon are kept apart from mLocation; setting one never updates the other.
	 */
	private double lat;
	private double lon;
	private double speed;
	private float course;
	private String displaySignText;
	private String runId;
	private GeoPoint mLocation;
	/**
	 * Not derived here from mLocation; it holds whatever a caller last stored, or null before
	 * that.
	 */
	private Point screenCoords;
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	/**
	 * Never null: set here and never replaced, and the getter returns this same list, so a
	 * caller's changes show in the vehicle.
	 */
	private List<Integer> routes = new ArrayList<Integer>();
	private List<Integer> activeRoutes = new ArrayList<Integer>();

	public String getAssetId() {
		return assetId;
	}
	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}
	public float getCourse() {
		return course;
	}
	public void setCourse(float course) {
		this.course = course;
	}
	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
	}
	public void setRunId(String runId) {
		this.runId = runId;
	}
	public GeoPoint getmLocation() {
		return mLocation;
	}
	public void setmLocation(GeoPoint mLocation) {
		this.mLocation = mLocation;
	}
	public Point getScreenCoords() {
		return screenCoords;
	}
	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public int getBitmapWidth() {
		return bitmapWidth;
	}
	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}
	public int getBitmapHeight() {
		return bitmapHeight;
	}
	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}
	public List<Integer> getRoutes() {
		return routes;
	}
	public List<Integer> getActiveRoutes() {
		return activeRoutes;
	}
}
