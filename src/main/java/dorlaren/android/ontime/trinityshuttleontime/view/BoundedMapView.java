package dorlaren.android.ontime.trinityshuttleontime.view;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/**
 * The map view whose scrolling the activity limits to the service area.
 */
public class BoundedMapView extends MapView {

	public BoundedMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
	}
}
