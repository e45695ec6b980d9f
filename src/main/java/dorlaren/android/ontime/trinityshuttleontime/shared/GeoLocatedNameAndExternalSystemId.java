/*
 * Mutable bean for one named, directional entry at a stop: an external system id, a direction
 * label, a preformatted schedule string, a show-schedule flag and a last-update time, plus a link
 * to the GeoLocatedStop it belongs to.
 */
package dorlaren.android.ontime.trinityshuttleontime.shared;

import java.util.Date;

public class GeoLocatedNameAndExternalSystemId{
	private Long externalSystemId;
	private String name;
	private String direction;
	private String formattedSchedule;
	/**
	 * Starts as "N"; the setter stores any string unchecked, so readers must compare the exact
	 * text.
	 */
	private String showSchedule = "N";
	/**
	 * Nothing here keeps this link in step with that stop's glnsMap lists.
	 */
	private GeoLocatedStop geoLocatedStop;
	private Date lastUpdate;
	
	public Long getExternalSystemId(){
		return externalSystemId;
	}
	public void setExternalSystemId(Long externalSystemId){
		this.externalSystemId = externalSystemId;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	public String getDirection(){
		return direction;
	}
	public void setDirection(String direction){
		this.direction = direction;
	}
	public String getFormattedSchedule(){
		return formattedSchedule;
	}
	public void setFormattedSchedule(String formattedSchedule){
		this.formattedSchedule = formattedSchedule;
	}
	public String getShowSchedule(){
		return showSchedule;
	}
	public void setShowSchedule(String showSchedule){
		this.showSchedule = showSchedule;
	}
	public GeoLocatedStop getGeoLocatedStop(){
		return geoLocatedStop;
	}
	public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop){
		this.geoLocatedStop = geoLocatedStop;
	}
	public Date getLastUpdate(){
		return lastUpdate;
	}
	public void setLastUpdate(Date lastUpdate){
		this.lastUpdate = lastUpdate;
	}
}
