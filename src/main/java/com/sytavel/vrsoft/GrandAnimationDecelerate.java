/*
 * Gives GrandAnimation a new DecelerateInterpolator on each start(), so every run eases out as it
 * nears its target.
 */
package com.sytavel.vrsoft;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;

/** A GrandAnimation that moves fast first and slows towards the end. */
public class GrandAnimationDecelerate extends GrandAnimation {
	public GrandAnimationDecelerate(GrandAnimationListener listener) {
		super(listener);
	}

	@Override
	protected TimeInterpolator getInterpolator() {
		return new DecelerateInterpolator();
	}
}
