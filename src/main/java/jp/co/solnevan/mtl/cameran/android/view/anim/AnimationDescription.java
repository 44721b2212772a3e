package jp.co.solnevan.mtl.cameran.android.view.anim;

import android.view.View;
import android.view.animation.Animation;

/**
 * One step of a SequentialAnimationsRunner: the animation describe() builds, run on the target
 * views, then a wait before the next step. A step with target views only sets the views the
 * next steps animate.
 */
public class AnimationDescription {

	View[] mTargetViews;
	long mWaitAfter;

	/**
	 * The animation of this step; null: none.
	 */
	protected Animation describe() {
		return null;
	}

	/**
	 * Called for each target view when the animation has ended.
	 */
	protected void modifyAfterAnimation(View view) {
	}

	/**
	 * Time from the start of this step to the next step, in ms.
	 */
	public AnimationDescription waitAfter(long millis) {
		mWaitAfter = millis;
		return this;
	}

	public AnimationDescription targetViews(View... views) {
		mTargetViews = views;
		return this;
	}
}
