/*
 * Describes one map stop: its GeoPoint, screen position and marker bitmap size for drawing, plus
 * the routes serving it. Name, lat and lon set its identity for equals, hashCode and getKey, while
 * compareTo sorts by name alone. glnsMap holds per-route direction entries read by
 * getDirectionNames, and activeRoutes feeds getRouteNames, which resolves names through
 * ScheduleData.
 */
package dorlaren.android.ontime.trinityshuttleontime.shared;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

import dorlaren.android.ontime.trinityshuttleontime.data.ScheduleData;

public class GeoLocatedStop implements Comparable<GeoLocatedStop>{
	private GeoPoint mLocation;
	private Point screenCoords;
	private Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	private String name;
	private Double lat;
	private Double lon;
	/**
	 * Its order sets the order of getRouteNames output; nothing ties it to the routes set.
	 */
	private List<Integer> activeRoutes = new ArrayList<Integer>();
	/**
	 * Keyed by route id; each list's order is the order getDirectionNames returns.
	 */
	private Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<Integer, List<GeoLocatedNameAndExternalSystemId>>();
	private Set<Integer> routes = new HashSet<Integer>();
	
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
	public Double getLat(){
		return lat;
	}
	public void setLat(Double lat){
		this.lat = lat;
	}
	public Double getLon(){
		return lon;
	}
	public void setLon(Double lon){
		this.lon = lon;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	public boolean equals(Object obj){
		// Needs lat, lon and name set on both stops, since each getter result is dereferenced;
		// Double.equals matches exact values only.
		return obj instanceof GeoLocatedStop && ((GeoLocatedStop)obj).getLat().equals(getLat()) && ((GeoLocatedStop)obj).getLon().equals(getLon()) && ((GeoLocatedStop)obj).getName().equals(getName());
	}
	public int hashCode(){
		// Combining with bitwise AND stays consistent with equals, because equal stops give equal
		// component hashes.
		return getName().hashCode() & getLat().hashCode() & getLon().hashCode();
	}
	public static String getKey(String name, double lat, double lon){
		// For example, name "Main", lat 41.5 and lon -72.1 give "Main|41.5|-72.1"; String.valueOf
		// turns a null name into "null".
		return new StringBuilder(String.valueOf(name)).append("|").append(lat).append("|").append(lon).toString();
	}
	public Map<Integer, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap(){
		return glnsMap;
	}
	public void setGlnsMap(Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap){
		this.glnsMap = glnsMap;
	}
	public Set<Integer> getRoutes(){
		return routes;
	}
	public void setRoutes(Set<Integer> routes){
		this.routes = routes;
	}
	@Override
	public int compareTo(GeoLocatedStop another) {
		// Coordinates don't break ties, so two same-named stops at different places compare as 0.
		return getName().compareTo(another.getName());
	}
	public List<Integer> getActiveRoutes(){
		return activeRoutes;
	}
	public void setActiveRoutes(List<Integer> activeRoutes){
		this.activeRoutes = activeRoutes;
	}
	public String[] getDirectionNames(Integer routeId){
		List<GeoLocatedNameAndExternalSystemId> glns = glnsMap.get(routeId);
		// Returns null, not an empty array, when the route has no entry or an empty list; two
		// entries give two directions in list order.
		String[] output = glns != null && glns.size() != 0 ? new String[glns.size()] : null;
		if(output != null){
			int i = 0;
			for(GeoLocatedNameAndExternalSystemId aglns : glns)
				output[i++] = aglns.getDirection();
		}
		return output;
	}
	public CharSequence[] getRouteNames(){
		// Same null-on-empty rule; each id is passed to ScheduleData.getRouteById and its getName
		// is read.
		String output[] = activeRoutes != null && activeRoutes.size() != 0 ? new String[activeRoutes.size()] : null;
		if(output != null){
			int i = 0;
			for(Integer rtId : activeRoutes){
				output[i++] = ScheduleData.getRouteById(rtId).getName();
			}
		}
		return output;
	}
}
