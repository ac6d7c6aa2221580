/*
 * Acts as its own GLSurfaceView renderer in when-dirty mode, so a frame is drawn only after
 * requestRender(). Each frame draws the event's renderer instance and asks for another while the
 * event says it must continue, which keeps animations moving. Touches, shape changes and frames
 * all go through mEvent, so setEvent() must come before any of them.
 */
package com.sytavel.vrsoft;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the camera picture: it draws through the renderer on request and hands every
 * touch to its event.
 */
public class VRSoftGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private VRSoftEvent360 mEvent;

	public VRSoftGLView(Context context) {
		super(context);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setEvent(VRSoftEvent360 event) {
		mEvent = event;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mEvent.onTouchEvent(event);
	}

	public void setShape(int shape) {
		// The renderer hears of the new shape first, then the event, and only then does the view
		// move to the default position.
		VRSoftJNI.setShape(mEvent.mVRSoftHandle, shape);
		mEvent.setShape(shape);
		mEvent.goToDefaultPosition();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		VRSoftJNI.drawFrame(mEvent.mVRSoftHandle);
		if (mEvent.needContinue()) {
			requestRender();
		}
	}
}
