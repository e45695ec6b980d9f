package org.osmdroid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * osmdroid's resource interface with the app's own bitmaps and its tile source's name added.
 */
public interface ResourceProxy {

	public static enum string {

		// tile sources
		mapnik, cyclemap, public_transport, base, topo, hills, cloudmade_small, cloudmade_standard, mapquest_osm, mapquest_aerial, bing,

		// overlays
		fiets_nl, base_nl, roads_nl,

		// other stuff
		unknown, format_distance_meters, format_distance_kilometers, format_distance_miles, format_distance_nautical_miles, format_distance_feet, online_mode, offline_mode, my_location, compass, map_mode,

		// the app's tile source
		dorlaren,
	}

	public static enum bitmap {

		unknown, center, direction_arrow, marker_default, marker_default_focused_base, navto_small, next, previous, person,

		ic_menu_offline, ic_menu_mylocation, ic_menu_compass, ic_menu_mapmode,

		// the app's vehicles and stops
		direction, stopped, busstop,
	}

	String getString(string pResId);

	String getString(string pResId, Object... formatArgs);

	Bitmap getBitmap(bitmap pResId);

	Drawable getDrawable(bitmap pResId);

	float getDisplayMetricsDensity();
}
