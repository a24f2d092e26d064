/*
 * Static Android display utilities: a status bar height lookup with a fixed fallback, screen
 * orientation worked out from rotation and current dimensions, an estimate of screen size in
 * inches, and rotating a view while swapping its layout size. The methods share no state apart
 * from the two static screen fields, which only getScreenSizeInch writes, and only on Android 4.2
 * and later.
 */
package pe.telteza.visanet.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public class DisplayHelper {


	/**
	 * Both stay at -1 until getScreenSizeInch runs on 4.2 or later; the older branch declares
	 * locals with the same names, so these statics are left unchanged there.
	 */
	static int screenWidth = -1;
	static int screenHeight = -1;

	public static int getStatusBarHeight(Context ctx) {
		int result = 0;
		try {
			// getIdentifier returns 0 when no such resource exists, so in that case the result
			// stays 0.
			int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = ctx.getResources().getDimensionPixelSize(resourceId);
			}
		}catch (RuntimeException runtimeException) {
			runtimeException.printStackTrace();
			// If the resource lookup throws, a fixed 60 pixels is returned instead.
			result = 60;
		}

		Log.d("VisaNet", "getStatusBarHeight:"+result+".."+ctx.getClass().getCanonicalName());

		return result;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public static int getScreenOrientation(Activity activity)
	{
		// Rotation alone cannot give the orientation, because its meaning depends on the device's
		// natural orientation, so the current width and height are compared as well.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			// Example: a phone showing 1080x1920 at ROTATION_0 enters this branch and gets
			// PORTRAIT; turned to ROTATION_90 it shows 1920x1080, width is greater than height, so
			// it still enters this branch and gets LANDSCAPE.
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					Log.e("Visanet", "Unknown screen orientation. Defaulting to " +
							"portrait.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			// A square screen, where width equals height, also lands here, so at ROTATION_0 it is
			// reported as landscape.
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					Log.e("Visanet", "Unknown screen orientation. Defaulting to " +
							"landscape.");
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}

		return orientation;
	}


	public static double getScreenSizeInch(Activity act){
		final DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double screenInches = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // below Android 4.2
			DisplayMetrics dm;
			int screenWidth, screenHeight;
			float density;
			dm = metrics;
			screenWidth = dm.widthPixels;
			screenHeight= dm.heightPixels;
			density = dm.density;
			// Takes the smaller side in dp and divides by 80; for example 480x800 pixels at
			// density 1.5 gives 320 dp, so 4.0.
			screenInches = Math.min((float)screenWidth/ (float)density,(float)screenHeight/(float)density)/80;
			System.out.println("VERSION MENOR A 4.1 screenInches: "+(float) screenInches);
		} else { // Android 4.2 and above
			Point realSize = new Point();
			final Display display = act.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			try
			{
				// Display.getRealSize fills the point with the full display size without
				// subtracting system decorations; it is invoked reflectively, and if that fails
				// the metrics size is used instead.
				Display.class.getMethod("getRealSize", Point.class ).invoke(display,realSize );
				screenWidth = realSize.x;
				screenHeight = realSize.y;

			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e)
			{
				screenWidth = metrics.widthPixels;
				screenHeight = metrics.heightPixels;
				e.printStackTrace();
			}
			// Diagonal in inches from each side in pixels over its dpi: 1080 and 1920 pixels at
			// 420 dpi give about 2.571 and 4.571 inches, so about 5.245.
			screenInches = Math.sqrt(Math.pow(screenWidth / metrics.xdpi, 2.0D) + Math.pow(screenHeight / metrics.ydpi, 2.0D));
			System.out.println("VERESION MAYOR IGUAL A 4.1 screenInches: "+screenInches);
		}
		return screenInches;
	}


	public static void rotateView(View view, float angle)
	{
		// Width and height are read before the rotation so they describe the unrotated view; the
		// view must already be laid out, or both are 0.
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();

		// Change the rotation.
		view.setRotation(angle);

		// Centre the view in its current location.
		view.setTranslationX((viewWidth - viewHeight) / 2);
		// Example: a 200x100 view rotated 90 degrees gets translation X 50 and Y -50 (integer
		// division), which keeps it centred where it was.
		view.setTranslationY((viewHeight - viewWidth) / 2);

		// Then swap the layout width and height.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Needs existing layout params, meaning the view has been added to a parent; the swap
		// gives the rotated view room in its new shape.
		lp.height = viewWidth;
		lp.width = viewHeight;

		// Make sure that the layout is refreshed.
		view.requestLayout();
	}


}
