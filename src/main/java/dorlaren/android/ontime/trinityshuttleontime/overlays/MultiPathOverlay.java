/*
 * Draws several polylines on a map, each built from E6 latitude/longitude points added to a
 * numbered path. Each added point goes into its path's list and also into one flat list that holds
 * the same Point objects. draw converts newly added points to the intermediate projection in
 * place, once each, tracking progress in mPointsPrecomputed, so the per-path lists see the
 * projected values. On every draw each path is rebuilt, keeping only segments whose bounds meet
 * the visible area and dropping points within one pixel of the last drawn one. Nothing is drawn
 * until setVisible(true).
 */
package dorlaren.android.ontime.trinityshuttleontime.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MultiPathOverlay extends Overlay {

	protected Paint mPaint = new Paint();
	private ArrayList<ArrayList<Point>> mPoints;

	private int mPointsPrecomputed;
	private Path mPath[];
	private Rect mLineBounds[];
	private ArrayList<Point> flatPoints;

	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();
	private int numberOfPaths;

	private boolean visible = false;

	/**
	 * Constructor when there's no handling of a tap on the path.
	 */
	public MultiPathOverlay(final int color, final ResourceProxy pResourceProxy, int numberOfPaths) {
		super(pResourceProxy);

		this.mPaint.setColor(color);
		this.mPaint.setStrokeWidth(2.0f);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.numberOfPaths = numberOfPaths;
		// The per-path arrays are sized from numberOfPaths, so that field must be set before this
		// call.
		clearPath();
	}

	public MultiPathOverlay(final int color, final Context ctx, int numberOfPaths) {
		this(color, new DefaultResourceProxyImpl(ctx), numberOfPaths);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void setColor(final int color) {
		this.mPaint.setColor(color);
	}

	public void setAlpha(final int alpha) {
		mPaint.setAlpha(alpha);
	}

	public Paint getPaint() {
		return this.mPaint;
	}

	public void setPaint(final Paint pPaint) {
		if (pPaint == null) {
			throw new IllegalArgumentException("pPaint argument cannot be null");
		} else {
			this.mPaint = pPaint;
		}
	}

	public void clearPath() {
		mPoints = new ArrayList<ArrayList<Point>>(numberOfPaths);
		flatPoints = new ArrayList<Point>();
		// Resets the precompute counter because the new flat list starts again at index zero.
		mPointsPrecomputed = 0;
		mPath = new Path[numberOfPaths];
		mLineBounds = new Rect[numberOfPaths];
		for (int i = 0; i < mPath.length; i++) {
			mPath[i] = new Path();
			mLineBounds[i] = new Rect();
			mPoints.add(new ArrayList<Point>());
		}
	}

	public void addPoint(final GeoPoint pt, int pathNumber) {
		addPoint(pt.getLatitudeE6(), pt.getLongitudeE6(), pathNumber);
	}

	public void addPoint(final int lat, final int lon, int pathNumber) {
		// pathNumber must be from 0 to numberOfPaths - 1; otherwise ArrayList.get throws
		// IndexOutOfBoundsException.
		final ArrayList<Point> points = this.mPoints.get(pathNumber);
		// Latitude is stored in x and longitude in y until draw overwrites both with projected
		// coordinates.
		Point pt = new Point(lat, lon);
		points.add(pt);
		flatPoints.add(pt);
	}

	public int getNumberOfPoints() {
		return flatPoints.size();
	}

	@Override
	protected void draw(final Canvas canvas, final MapView mapView,
						final boolean shadow) {
		// The two-point minimum counts points across all paths together, not per path.
		if (shadow || !visible || flatPoints.size() < 2) {
			return;
		}

		final MapView.Projection pj = mapView.getProjection();
		// precompute new points to the intermediate projection.
		final int flatSize = flatPoints.size();
		while (mPointsPrecomputed < flatSize) {
			final Point pt = flatPoints.get(mPointsPrecomputed);
			pj.toMapPixelsProjected(pt.x, pt.y, pt);
			mPointsPrecomputed++;
		}

		final Rect clipBounds = pj.fromPixelsToProjected(pj.getScreenRect());
		for (int j = 0; j < mPath.length; j++) {
			// determine visible bounds.
			Point screenPoint0 = null; // points on screen
			mPath[j].rewind();
			int size = mPoints.get(j).size();
			if (size == 0) {
				// nothing to draw for this path
				continue;
			}
			// Walks each path from its last point to its first, with mLineBounds holding the
			// bounding box of the current segment.
			Point projectedPoint0 = mPoints.get(j).get(size - 1);
			mLineBounds[j]
					.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
			for (int i = size - 2; i >= 0; i--) {
				Point projectedPoint1 = mPoints.get(j).get(i);
				mLineBounds[j].union(projectedPoint1.x, projectedPoint1.y);
				if (!Rect.intersects(clipBounds, mLineBounds[j])) {
					// skip this line, move to next point
					projectedPoint0 = projectedPoint1;
					screenPoint0 = null;
					continue;
				}

				// otherwise do the computations.
				if (screenPoint0 == null) {
					screenPoint0 = pj.toMapPixelsTranslated(projectedPoint0, mTempPoint1);
					mPath[j].moveTo(screenPoint0.x, screenPoint0.y);
				}
				// Points within a Manhattan distance of 1 pixel are skipped without moving
				// projectedPoint0, so the bounds keep growing from the last drawn point: from (10,
				// 10), the point (11, 10) is skipped but (12, 10) is drawn.
				Point screenPoint1 = pj.toMapPixelsTranslated(
						projectedPoint1, mTempPoint2);
				// skip this point, too close to previous point
				if (Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y
						- screenPoint0.y) <= 1) {
					continue;
				}

				mPath[j].lineTo(screenPoint1.x, screenPoint1.y);

				// update starting point to next position
				projectedPoint0 = projectedPoint1;
				// Copies the values instead of reassigning, because screenPoint1 is mTempPoint2,
				// which the next toMapPixelsTranslated call overwrites, while screenPoint0 must
				// stay in mTempPoint1.
				screenPoint0.x = screenPoint1.x;
				screenPoint0.y = screenPoint1.y;
				mLineBounds[j].set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x,
						projectedPoint0.y);
			}
			canvas.drawPath(mPath[j], mPaint);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
