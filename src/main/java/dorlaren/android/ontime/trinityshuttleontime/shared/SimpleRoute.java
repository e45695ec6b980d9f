/*
 * Holds one route's id, name, optional number, the box that encloses it and its path, with plain
 * accessors and no checks between them. Bounds and links are set separately, so nothing here keeps
 * the box in step with the points.
 */
package dorlaren.android.ontime.trinityshuttleontime.shared;

/**
 * A route with its bounding box and its line, as links of alternating latitude and longitude.
 */
public class SimpleRoute {
	private Integer oid;
	private String name;
	/**
	 * An Integer, so it can be null when a route has no number.
	 */
	private Integer routeNumber;
	private double maxLat;
	private double maxLon;
	private double minLat;
	private double minLon;
	/**
	 * Each entry is one link whose values alternate latitude and longitude; getLinks returns this
	 * array itself, so changes by a caller show here.
	 */
	private Double[][] links;

	public Integer getOid() {
		return oid;
	}
	public void setOid(Integer oid) {
		this.oid = oid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getRouteNumber() {
		return routeNumber;
	}
	public void setRouteNumber(Integer routeNumber) {
		this.routeNumber = routeNumber;
	}
	public double getMaxLat() {
		return maxLat;
	}
	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}
	public double getMaxLon() {
		return maxLon;
	}
	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}
	public double getMinLat() {
		return minLat;
	}
	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}
	public double getMinLon() {
		return minLon;
	}
	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}
	public Double[][] getLinks() {
		return links;
	}
	public void setLinks(Double[][] links) {
		this.links = links;
	}
}
