/*
 * Implements all three animation callbacks as no-ops, so an instance used as it is reacts to
 * nothing, and a subclass fills in only onAnimationEnd or whichever it needs.
 */
package com.TelbeRa.common;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener with empty bodies, so a caller overrides only the callbacks it
 * needs.
 */
public class CAAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
