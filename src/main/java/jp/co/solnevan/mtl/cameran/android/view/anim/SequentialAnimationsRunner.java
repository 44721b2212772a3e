/*
 * Runs animation steps in order on the main looper. Each step starts its animation on the current
 * target views, then posts the next step after its wait. Target views carry over from step to step
 * until a step names new ones.
 */
package jp.co.solnevan.mtl.cameran.android.view.anim;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Runs AnimationDescriptions one after another on the UI thread. A view is shown while it
 * animates and gets its former visibility back at the end.
 */
public class SequentialAnimationsRunner {

	private final Handler mHandler;
	private final ArrayList<AnimationDescription> mSteps = new ArrayList<AnimationDescription>();
	/**
	 * Starts empty, so steps before the first one with target views animate nothing.
	 */
	private View[] mTargetViews = new View[0];
	private int mNext;

	public SequentialAnimationsRunner(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void add(AnimationDescription description) {
		mSteps.add(description);
	}

	public void start() {
		mNext = 0;
		runNext();
	}

	private void runNext() {
		if (mNext >= mSteps.size()) {
			return;
		}
		final AnimationDescription step = mSteps.get(mNext++);
		// A step without views keeps the previous step's views.
		if (step.mTargetViews != null) {
			mTargetViews = step.mTargetViews;
		}
		for (final View view : mTargetViews) {
			// describe() is called once per view, so each view gets its own Animation; null skips
			// every view of this step.
			Animation animation = step.describe();
			if (animation == null) {
				break;
			}
			// Saved before the view is forced visible, so the view returns to it when the
			// animation ends.
			final int visibility = view.getVisibility();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation a) {
				}

				@Override
				public void onAnimationRepeat(Animation a) {
				}

				@Override
				public void onAnimationEnd(Animation a) {
					view.setVisibility(visibility);
					step.modifyAfterAnimation(view);
				}
			});
			view.setVisibility(View.VISIBLE);
			view.startAnimation(animation);
		}
		// The wait is counted from the start of the step, not from the end of its animation; a
		// wait of 0 posts the next step at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runNext();
			}
		}, step.mWaitAfter);
	}
}
