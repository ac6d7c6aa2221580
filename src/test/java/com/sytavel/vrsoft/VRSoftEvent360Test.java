/*
 * Drives VRSoftGLView and VRSoftEvent360 with made-up MotionEvents under Robolectric and checks
 * the pan, tilt, zoom and roll that reach the renderer, read back from the logged setPTZ lines. A
 * clock kept in time spaces the events. The paused Choreographer lets animations advance only
 * through idle(), and real sleeps in flingTime() give the fling thread time to run.
 */
package com.sytavel.vrsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The view and its event, wired as the README's example does, driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class VRSoftEvent360Test {
	/**
	 * Pointer index 1 shifted into the action's index bits, so ACTION_POINTER_DOWN | POINTER_1
	 * means the second finger went down or up.
	 */
	private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private VRSoftGLView view;
	private VRSoftEvent360 event;
	private long downTime;
	/**
	 * Every touch adds its gap to this clock, so the gaps set the swipe speeds and the double-tap
	 * timing the event sees.
	 */
	private long time = 1000;
	private float lastX;
	private float lastY;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		view = new VRSoftGLView(context);
		event = new VRSoftEvent360(context, view, 0);
		view.setEvent(event);
		view.layout(0, 0, 1024, 768);
		ShadowChoreographer.setPaused(true); // animation frames come only as time passes
	}

	private void start(int mount) {
		event.setCameraMount(mount);
		event.goToDefaultPosition();
	}

	/** Sends a touch `ms` after the previous one, with one pointer at each x, y pair. */
	private void touch(int action, long ms, float... xy) {
		time += ms;
		if (action == MotionEvent.ACTION_DOWN) {
			// Later events of the gesture keep this down time, as MotionEvent expects.
			downTime = time;
		}
		// Only the first pointer is remembered; release() reuses it.
		lastX = xy[0];
		lastY = xy[1];
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Sent through dispatchTouchEvent, so it reaches the event by way of
		// VRSoftGLView.onTouchEvent. The arguments after the coordinates are zero meta and button
		// state, precision 1 and the touchscreen source.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, count, properties, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Puts one finger down at (500, 100) and moves it by dx, dy; release() lifts it. */
	private void drag(float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 100, 500, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 500 + dx, 100 + dy);
	}

	/** Holds the finger still first, so that the release is no fling. */
	private void release() {
		// The last move comes 300 ms before the lift at the same spot, so the finger has no speed
		// when it lets go.
		touch(MotionEvent.ACTION_MOVE, 300, lastX, lastY);
		touch(MotionEvent.ACTION_UP, 10, lastX, lastY);
	}

	/** Puts two fingers 304 apart on a line, then moves the second to (x, y). */
	private void twoFingers(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, 100, 200, 400);
		touch(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 10, 200, 400, 500, 400);
		// The first move puts 304 between the fingers; the pinch and twist numbers below count
		// from that distance.
		touch(MotionEvent.ACTION_MOVE, 10, 200, 400, 504, 400);
		touch(MotionEvent.ACTION_MOVE, 10, 200, 400, x, y);
	}

	/** Two fingers from distance 304 to the given one, then lifted. */
	private void pinch(float distance) {
		twoFingers(200 + distance, 400);
		touch(MotionEvent.ACTION_POINTER_UP | POINTER_1, 200, 200, 400, 200 + distance, 400);
		touch(MotionEvent.ACTION_UP, 10, 200, 400);
	}

	/** Lets time pass on the main thread, a frame at a time. */
	private static void idle(long ms) {
		for (long passed = 0; passed < ms; passed += 10) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	private static List<ShadowLog.LogItem> rendererLog() {
		return ShadowLog.getLogsForTag("VRSoftJNI");
	}

	/** The words of the last call of the renderer by that name. */
	private static String[] lastCall(String name) {
		List<ShadowLog.LogItem> logs = rendererLog();
		for (int i = logs.size() - 1; i >= 0; i--) {
			String[] words = logs.get(i).msg.split(" ");
			if (words[0].equals(name)) {
				return words;
			}
		}
		throw new AssertionError(name + " never reached the renderer");
	}

	/** Pan, tilt, zoom and roll as they last reached the renderer. */
	private static double[] ptz() {
		String[] words = lastCall("setPTZ");
		double[] values = new double[4];
		for (int j = 0; j < 4; j++) {
			// Words 2 to 5 are pan, tilt, zoom and roll, each after its '='; wallAngle is not
			// read.
			values[j] = Double.parseDouble(words[j + 2].split("=")[1]);
		}
		return values;
	}

	private static void assertPTZ(double pan, double tilt, double zoom) {
		double[] values = ptz();
		assertEquals("pan", pan, values[0], 0.01);
		assertEquals("tilt", tilt, values[1], 0.01);
		assertEquals("zoom", zoom, values[2], 0.01);
	}

	/**
	 * Mount 0 starts at pan 90, tilt 0 and zoom 90, as later tests expect.
	 */
	@Test
	public void defaultPositionReachesRendererClamped() {
		start(3);
		// Mount 3 asks for tilt -90, which its range puts at 0.
		assertPTZ(90, 0, 90);
	}

	@Test
	public void dragPansAndTiltsInvertedForMount0() {
		// At zoom 90 the test expects 0.25 degrees per pixel. For example, 100 px right moves pan
		// from 90 to 65 in mount 0 and to 115 in mount 1, and 50 px moves tilt by 12.5.
		start(0);
		drag(100, 50);
		assertPTZ(65, 12.5, 90);
		release();
		start(1);
		drag(100, 50);
		assertPTZ(115, 72.5, 90); // its tilt 90 was put at 85
	}

	@Test
	public void rangesAreClampedPerMountAndShape() {
		start(2);
		// 1000 px is 250 degrees: pan 340 is cut to 180 in mount 2 but kept in mount 0, and tilt
		// +100 stops at 85 there.
		drag(1000, 400);
		assertPTZ(180, 0, 90);
		release();
		start(0);
		drag(-1000, 400);
		assertPTZ(340, 85, 90); // pan is free in mount 0
		release();
		view.setShape(1);
		drag(0, 400);
		assertPTZ(90, 100, 90);
		release();
		event.setShape(5); // any other shape takes shape 0's limits
		drag(0, -400);
		assertPTZ(90, 0, 90);
	}

	@Test
	public void downIsDroppedUntilUp() {
		start(0);
		touch(MotionEvent.ACTION_DOWN, 100, 500, 500);
		touch(MotionEvent.ACTION_DOWN, 100, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 600, 500);
		// The second down is ignored, so the move counts from 500: 100 px gives pan 65.
		assertPTZ(65, 0, 90);
	}

	@Test
	public void pinchZoomsAndPinchingInPast70ForcesZoomOut() {
		start(0);
		// Zoom scales by 304 over the new distance: 90 * 304 / 456 = 60, then 60 * 304 / 243.2 =
		// 75, past 70.
		pinch(456);
		assertPTZ(90, 0, 60);
		idle(200);
		twoFingers(443.2f, 400);
		assertPTZ(90, 0, 75);
		touch(MotionEvent.ACTION_MOVE, 10, 200, 400, 656, 400); // ignored: would give zoom 40
		assertEquals(75, ptz()[2], 0.01);
		idle(300);
		assertEquals(90.0, ptz()[2], 0);
	}

	@Test
	public void twistRotatesRoll() {
		start(0);
		// (263.27, 152) from the first finger is 304 long at 30 degrees, so only roll changes.
		twoFingers(463.27f, 552); // turned 30 degrees at the same distance
		assertEquals(30, ptz()[3], 0.01);
		assertEquals(90, ptz()[2], 0.01);
	}

	/** Lets time pass for the fling thread and the main thread together. */
	private static void flingTime(long ms) throws InterruptedException {
		for (long passed = 0; passed < ms; passed += 10) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	/** Swipes right fast from (300, y) and lets go, after holding the finger there for a while. */
	private void fling(float y) {
		// After a 200 ms hold it moves 40 px every 10 ms, a fast swipe right before the lift.
		touch(MotionEvent.ACTION_MOVE, 200, 300, y);
		touch(MotionEvent.ACTION_MOVE, 10, 340, y);
		touch(MotionEvent.ACTION_MOVE, 10, 380, y);
		touch(MotionEvent.ACTION_UP, 10, 420, y);
	}

	private double flingAndWait() throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, 100, 300, 400);
		fling(400);
		double released = ptz()[0];
		// Pan is read at the lift and again one second later; the test expects a change only in
		// mount 0.
		flingTime(1000);
		return ptz()[0] - released;
	}

	@Test
	public void flingKeepsPanningOnlyInMount0() throws InterruptedException {
		start(0);
		assertTrue(flingAndWait() < -1);
		start(2);
		assertEquals(0, flingAndWait(), 0);
	}

	@Test
	public void touchStopsFlingAndAdjustmentWaitsForIt() throws InterruptedException {
		start(0);
		touch(MotionEvent.ACTION_DOWN, 100, 300, 400);
		fling(400);
		flingTime(100);
		drag(100, 0);
		double[] dragged = ptz();
		// A drag during the fling stops it, so pan stays where the drag left it.
		flingTime(600);
		assertEquals(dragged[0], ptz()[0], 0);
		release();
		idle(1000);
		start(0);
		drag(-200, 320); // tilt 80 at zoom 90
		fling(420);
		flingTime(300);
		// The move to zoom 20 and tilt 65 is expected only after the fling ends.
		assertEquals(90, ptz()[2], 0); // still flinging, so not yet adjusted
		flingTime(1500);
		assertEquals(20, ptz()[2], 0);
		assertEquals(65, ptz()[1], 0);
	}

	private void doubleTap() {
		// The 1000 ms gap keeps this pair apart from earlier taps; idle(400) lets the taps be
		// recognised.
		touch(MotionEvent.ACTION_DOWN, 1000, 500, 400);
		touch(MotionEvent.ACTION_UP, 50, 500, 400);
		touch(MotionEvent.ACTION_DOWN, 100, 500, 400);
		touch(MotionEvent.ACTION_UP, 50, 500, 400);
		idle(400);
	}

	@Test
	public void doubleTapWalksShapeCycle() {
		start(0);
		// In mount 0 a double tap walks shapes 0, 5, 1, 2, 3 and back to 0; in mount 1 only 0 and
		// 5 alternate.
		for (int shape : new int[] {5, 1, 2, 3, 0}) {
			doubleTap();
			assertEquals(shape, event.getShape());
		}
		assertEquals("shape=0", lastCall("setShape")[2]);
		start(1);
		doubleTap();
		assertEquals(5, event.getShape());
		doubleTap();
		assertEquals(0, event.getShape());
	}

	@Test
	public void releaseAtZoom90AnimatesZoomThenTiltToEdge() {
		start(0);
		drag(0, 320);
		release();
		// By 100 ms nothing has moved yet; by 400 ms zoom has reached 20, and only after that does
		// tilt go down to 65.
		idle(100);
		assertPTZ(90, 80, 90);
		idle(300);
		assertEquals(20.0, ptz()[2], 0);
		idle(600);
		assertEquals(65.0, ptz()[1], 0);
	}

	@Test
	public void releaseBelowZoom90EasesOnlyTiltAboveEdge() {
		start(0);
		pinch(456);
		int logged = rendererLog().size();
		idle(1000);
		// At zoom 60 tilt 0 is within the edge 25, so nothing more reaches the renderer; after the
		// drag tilt is eased back to 25.
		assertEquals(logged, rendererLog().size()); // tilt 0 is within the edge 25
		drag(0, 240);
		release();
		idle(1000);
		assertPTZ(90, 25, 60);
	}

	@Test
	public void touchStopsRunningAnimation() {
		start(0);
		drag(0, 320);
		release();
		// At 220 ms the zoom animation is partway; the touch must freeze zoom and keep the tilt
		// animation from starting.
		idle(220);
		double[] stopped = ptz();
		touch(MotionEvent.ACTION_DOWN, 100, 500, 100);
		assertTrue(stopped[2] > 20 && stopped[2] < 90);
		idle(1000);
		assertEquals(stopped[2], ptz()[2], 0);
		assertEquals(80, ptz()[1], 0);
	}

	@Test
	public void frameIsDrawnThroughRenderer() {
		view.onDrawFrame(null);
		// The handle= word logged by create must match the one drawFrame was given.
		assertEquals(lastCall("create")[2], lastCall("drawFrame")[1]);
	}
}
