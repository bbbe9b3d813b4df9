package com.lanvino.common.customelements.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Short slide and fade animations of single views.
 */
public final class AnimationUtils {

	/**
	 * Option key (boolean): leave the view INVISIBLE once the animation ends.
	 */
	public static final String FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION";

	private static final int DURATION_MS = 200;

	private AnimationUtils() {
	}

	/**
	 * Slides the view from where it stands to the vertical offset {@code offsetY} (negative: up).
	 */
	public static void animateViewUp(@NonNull View view, int offsetY, @Nullable Bundle options) {
		run(view.animate().translationY(offsetY), view, null, options);
	}

	/**
	 * Slides the view from the vertical offset {@code fromOffsetY} back to its place.
	 */
	public static void animateViewDown(@NonNull View view, int fromOffsetY) {
		view.setTranslationY(fromOffsetY);
		run(view.animate().translationY(0), view, null, null);
	}

	/**
	 * Shows the view, fading it in while it slides up into place.
	 */
	public static void fadeInSlideIn(@NonNull View view, @Nullable Animator.AnimatorListener listener, @Nullable Bundle options) {
		view.setAlpha(0f);
		view.setTranslationY(view.getResources().getDisplayMetrics().density * 16);
		view.setVisibility(View.VISIBLE);
		run(view.animate().alpha(1f).translationY(0), view, listener, options);
	}

	/**
	 * Fades the view out while it slides up; the view is left transparent for the listener to remove.
	 */
	public static void fadeOutSlideOut(@NonNull View view, @Nullable Animator.AnimatorListener listener, @Nullable Bundle options) {
		run(view.animate().alpha(0f).translationY(-view.getResources().getDisplayMetrics().density * 16), view, listener, options);
	}

	private static void run(ViewPropertyAnimator animator, final View view, @Nullable final Animator.AnimatorListener listener,
							@Nullable final Bundle options) {
		final boolean makeInvisible = options != null && options.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION);
		animator.setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The animator is reused for the view's next animation, so the listener goes.
				view.animate().setListener(null);
				if (makeInvisible) {
					view.setVisibility(View.INVISIBLE);
				}
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		}).start();
	}
}
