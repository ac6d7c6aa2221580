/*
 * Wraps a ValueAnimator that runs a fraction from 0 to 1 through the interpolator a subclass
 * supplies, maps it linearly onto from..to and reports each value and the end to the one listener
 * given at construction. cancel() removes both kinds of listener before cancelling, because
 * ValueAnimator.cancel() would otherwise deliver onAnimationEnd and the listener would hear a
 * finish. The animator is made anew on every start(), and only the latest one is kept for
 * cancel().
 */
package com.sytavel.vrsoft;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

/**
 * Moves a value from one end to the other over a time on the thread that starts it, and tells its
 * listener each step and the finish. After cancel() the listener hears nothing more.
 */
public abstract class GrandAnimation {
	public interface GrandAnimationListener {
		void onGrandAnimationUpdate(double value);

		void onGrandAnimationFinished();
	}

	private final GrandAnimationListener mListener;
	private ValueAnimator mAnimator;

	public GrandAnimation(GrandAnimationListener listener) {
		mListener = listener;
	}

	protected abstract TimeInterpolator getInterpolator();

	public void start(final double from, final double to, int durationMs) {
		// The animator only runs the fraction; the value is built from it. For example, from 10 to
		// 20 at fraction 0.25 gives 20 - 10 * 0.75 = 17.5.
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(durationMs);
		mAnimator.setInterpolator(getInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Counted back from the end, so that the last value is exactly to.
				mListener.onGrandAnimationUpdate(to - (to - from) * (1 - animation.getAnimatedFraction()));
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mListener.onGrandAnimationFinished();
			}
		});
		mAnimator.start();
	}

	public void cancel() {
		if (mAnimator != null) {
			// Both listener kinds go before cancel(), since cancel() itself triggers the end
			// callback.
			mAnimator.removeAllListeners();
			mAnimator.removeAllUpdateListeners();
			mAnimator.cancel();
			mAnimator = null;
		}
	}
}
