/*
 * Arcsine easing that maps 0, 0.5 and 1 to themselves, fastest at both ends.
 */
package com.example.view;

import android.animation.TimeInterpolator;

public class DecelerateAccelerateInterpolator implements TimeInterpolator {
	@Override
	public float getInterpolation(float input) {
		return (float) (Math.asin(2 * input - 1) / Math.PI + 0.5);
	}
}
