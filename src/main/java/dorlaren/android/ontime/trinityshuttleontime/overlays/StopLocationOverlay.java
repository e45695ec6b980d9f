/*
 * Draws each stop as its own bitmap centred on its projected map position. On a confirmed single
 * tap it opens stop info for the nearest stop close to the tap. Hit testing compares the tap with
 * the screen coordinates each stop received in the most recent draw.
 */
package dorlaren.android.ontime.trinityshuttleontime.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import dorlaren.android.ontime.trinityshuttleontime.OnTimeActivity;
import dorlaren.android.ontime.trinityshuttleontime.shared.GeoLocatedStop;

public class StopLocationOverlay extends Overlay {

	protected final Paint mPaint = new Paint();
	protected final Point mTouchScreenPoint = new Point();
	protected final Context myContext;
	protected GeoPoint mLocation;
	protected Bitmap STOP_BITMAP;
	protected int STOP_BITMAP_HEIGHT;
	protected int STOP_BITMAP_WIDTH;
	private List<GeoLocatedStop> stops;

	private boolean processingSingleTap = false;

	public StopLocationOverlay(Context ctx, final ResourceProxy pResourceProxy,
							   List<GeoLocatedStop> inStops) {
		super(pResourceProxy);
		myContext = ctx;
		setStops(inStops);
		STOP_BITMAP = mResourceProxy.getBitmap(ResourceProxy.bitmap.stopped);
		STOP_BITMAP_HEIGHT = STOP_BITMAP.getHeight();
		STOP_BITMAP_WIDTH = STOP_BITMAP.getWidth();
	}

	public void setStops(List<GeoLocatedStop> inStops) {
		stops = inStops;
	}

	public void initStops() {
		stops = new ArrayList<GeoLocatedStop>();
	}

	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow) {
			return;
		}

		final MapView.Projection pj = osmv.getProjection();

		for (GeoLocatedStop gls : stops) {
			pj.toMapPixels(gls.getmLocation(), gls.getScreenCoords());
			c.drawBitmap(gls.getBitmap(), gls.getScreenCoords().x - gls.getBitmapWidth() / 2,
					gls.getScreenCoords().y - gls.getBitmapHeight() / 2, this.mPaint);
		}
	}


	public List<GeoLocatedStop> getStops() {
		return stops;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
		boolean gotHit = false;

		// This flag blocks a nested call while a tap is being handled and is cleared before
		// returning.
		if (!processingSingleTap) {
			processingSingleTap = true;
			MapView.Projection pj = mapView.getProjection();
			final int eventX = (int) e.getX();
			final int eventY = (int) e.getY();
			pj.fromMapPixels(eventX, eventY, mTouchScreenPoint);
			int smallestDiff = Integer.MAX_VALUE;
			GeoLocatedStop currentBest = null;

			// pick the closest stop within 50 pixels in each direction
			for (GeoLocatedStop gls : stops) {

				int xdiff = Math.abs(mTouchScreenPoint.x - gls.getScreenCoords().x);
				int ydiff = Math.abs(mTouchScreenPoint.y - gls.getScreenCoords().y);

				// Only stops strictly under 50 pixels away on both axes count, and the smallest x
				// plus y distance wins. For a tap at (100, 100), a stop at (110, 115) scoring 25
				// beats one at (130, 100) scoring 30, and a stop at (150, 100) is excluded.
				if (xdiff < 50 && ydiff < 50) {
					if ((xdiff + ydiff) < smallestDiff) {
						smallestDiff = xdiff + ydiff;
						currentBest = gls;
					}
				}
			}

			// The context must be an OnTimeActivity, or the cast throws ClassCastException;
			// returning true consumes the tap.
			if (currentBest != null) {

				((OnTimeActivity) myContext).displayStopInfo(currentBest);

				gotHit = true;
			}

			processingSingleTap = false;
		}


		return gotHit;
	}
}
