/*
 * Tests split these log lines on spaces and '=', so their word order and format matter.
 */
package com.sytavel.vrsoft;

import android.util.Log;

/**
 * STAND-IN for the binding of the native dewarping renderer, which is not rebuilt here. It only
 * logs, under the tag "VRSoftJNI", what each call was handed, and draws nothing.
 */
public class VRSoftJNI {
	private static final String TAG = "VRSoftJNI";
	private static long sLastHandle = 0;

	/** Makes a renderer instance for the shape and returns its handle. */
	public static synchronized long create(int shape) {
		sLastHandle++;
		Log.d(TAG, "create shape=" + shape + " handle=" + sLastHandle);
		return sLastHandle;
	}

	public static void setShape(long handle, int shape) {
		Log.d(TAG, "setShape handle=" + handle + " shape=" + shape);
	}

	public static void setPTZ(long handle, double pan, double tilt, double zoom, double roll, double wallAngle) {
		Log.d(TAG, "setPTZ handle=" + handle + " pan=" + pan + " tilt=" + tilt + " zoom=" + zoom
				+ " roll=" + roll + " wallAngle=" + wallAngle);
	}

	public static void drawFrame(long handle) {
		Log.d(TAG, "drawFrame handle=" + handle);
	}
}
