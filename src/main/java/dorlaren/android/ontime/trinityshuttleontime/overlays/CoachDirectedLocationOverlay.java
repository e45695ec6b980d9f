/*
 * Draws each vehicle in a replaceable list as a bitmap centred on its projected map position, and
 * skips the shadow pass. setVehicles swaps the list and initVehicles empties it; draw needs the
 * list to be non-null.
 */
package dorlaren.android.ontime.trinityshuttleontime.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import dorlaren.android.ontime.trinityshuttleontime.shared.MapDisplayVehicle;

public class CoachDirectedLocationOverlay extends Overlay {

	protected final Paint mPaint = new Paint();
	protected final Point mTouchScreenPoint = new Point();
	protected final Context myContext;
	private List<MapDisplayVehicle> vehicles;
	protected float mBearing;


	public CoachDirectedLocationOverlay(Context ctx, final ResourceProxy pResourceProxy,
										List<MapDisplayVehicle> inVehicles) {
		super(pResourceProxy);
		myContext = ctx;
		vehicles = inVehicles;
		mPaint.setAntiAlias(true);
	}


	public List<MapDisplayVehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<MapDisplayVehicle> vehicles) {
		this.vehicles = vehicles;
	}

	public void initVehicles() {
		vehicles = new ArrayList<MapDisplayVehicle>();
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow) {
			return;
		}

		final MapView.Projection pj = osmv.getProjection();

		for (MapDisplayVehicle mdv : vehicles) {
			pj.toMapPixels(mdv.getmLocation(), mdv.getScreenCoords());
			// Subtracts half the bitmap size so the image centre sits on the vehicle: a 32 by 32
			// bitmap at (100, 80) gets its top-left corner at (84, 64).
			c.drawBitmap(mdv.getBitmap(), mdv.getScreenCoords().x - mdv.getBitmapWidth() / 2,
					mdv.getScreenCoords().y - mdv.getBitmapHeight() / 2, mPaint);
		}
	}
}
