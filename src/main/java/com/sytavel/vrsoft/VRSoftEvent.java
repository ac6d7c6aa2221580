/*
 * drawView() runs setPTZs() before requestRender(), so the frame drawn next uses the values just
 * set.
 */
package com.sytavel.vrsoft;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the touch controllers: it owns the renderer instance for the view and draws through it.
 */
public abstract class VRSoftEvent {
	protected VRSoftGLView mGLSurfaceView;
	protected long mVRSoftHandle; // handle of the renderer instance

	public VRSoftEvent(Context ctx, VRSoftGLView vrSoftGLView, int shape) {
		mGLSurfaceView = vrSoftGLView;
		// Each event makes one renderer instance. The view reads mVRSoftHandle directly when it
		// draws and when it changes shape.
		mVRSoftHandle = VRSoftJNI.create(shape);
	}

	/** Hands the current view to the renderer and asks for a new frame. */
	public void drawView() {
		setPTZs();
		mGLSurfaceView.requestRender();
	}

	public abstract boolean onTouchEvent(MotionEvent event);

	public abstract void setPTZs();

	public abstract void goToDefaultPosition();

	/** Whether the view asks for another frame after drawing one. */
	public abstract boolean needContinue();
}
