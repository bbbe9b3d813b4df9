/*
 * Static helpers that answer questions about the running device: whether the caller is on the main
 * thread, Wi-Fi and multi-window state, orientation, system bar heights, and screen size or tablet
 * class through the nested Screen. One method turns a drawable into a bitmap. Nothing is stored
 * between calls; each result is read from the given context or activity at call time.
 */
package com.lanvino.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

public final class AndroidUtils {

	private AndroidUtils() {
	}

	public static boolean isThisMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static Drawable getDrawable(Context context, @DrawableRes int drawableId) {
		return ContextCompat.getDrawable(context, drawableId);
	}

	/**
	 * The drawable drawn at the given size. A bitmap drawable of that exact size gives its own
	 * bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		// Only an exact-size bitmap is reused, and it is then the drawable's own object, not a
		// copy. A 48×48 bitmap asked for at 96×96 goes on to be drawn into a new bitmap.
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
				return bitmap;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable keeps these bounds after the call.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		// A null context counts as not connected rather than failing.
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only the active network counts, so Wi-Fi that is switched on but not the active network
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isInMultiWindowMode(Activity activity) {
		// The version check comes first because the activity's method exists only from API level
		// 24, and the short-circuit keeps it from being called on older systems.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static int getStatusBarHeight(Context context) {
		return systemDimension(context, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context context) {
		return systemDimension(context, "navigation_bar_height");
	}

	/** A size the system defines for its own bars, or 0 where it defines none. */
	private static int systemDimension(Context context, String name) {
		Resources resources = context.getResources();
		// getIdentifier returns 0 for an unknown name, which becomes a height of 0.
		int id = resources.getIdentifier(name, "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static final class Screen {

		private Screen() {
		}

		/** The size of the display in pixels. */
		@SuppressWarnings("deprecation")
		public static Point getScreenSize(Activity activity) {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			return size;
		}

		/** A tablet: its smallest side is at least 600 dp. */
		public static boolean isTablet(Context context) {
			// A phone whose smallest side is 360 dp gives false; a 600 dp side gives true.
			return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		}
	}
}
