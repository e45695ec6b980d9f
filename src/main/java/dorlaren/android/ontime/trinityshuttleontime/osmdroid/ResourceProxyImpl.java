package dorlaren.android.ontime.trinityshuttleontime.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import dorlaren.android.ontime.trinityshuttleontime.R;

/**
 * Lets the app override osmdroid's built-in strings and bitmaps by declaring an R resource named
 * after the enum constant.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {
	private final Context mContext;

	/**
	 * @param pContext
	 *            the application {@link Context}.
	 */
	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	/*
	 * Resources are looked up by name in the app's R classes; when no
	 * matching resource exists, the default implementation is used.
	 */
	@Override
	public String getString(ResourceProxy.string pResId) {
		String result;
		try {
			// Reflection on the R class. For example, ResourceProxy.string.dorlaren resolves to
			// R.string.dorlaren if that field exists.
			final int res = R.string.class.getDeclaredField(pResId.name())
					.getInt(null);
			result = mContext.getString(res);
		} catch (final Exception e) {
			// Any failure, including a missing field, falls back to osmdroid's default resource.
			result = super.getString(pResId);
		}
		return result;
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		Bitmap result;
		try {
			final int res = R.drawable.class.getDeclaredField(pResId.name())
					.getInt(null);
			result = BitmapFactory.decodeResource(mContext.getResources(), res);
		} catch (final Exception e) {
			// A missing drawable field falls back to the library bitmap rather than failing.
			result = super.getBitmap(pResId);
		}
		return result;
	}

	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		Drawable result;
		try {
			final int res = R.drawable.class.getDeclaredField(pResId.name())
					.getInt(null);
			result = mContext.getResources().getDrawable(res);
		} catch (final Exception e) {
			result = super.getDrawable(pResId);
		}
		return result;
	}


}
