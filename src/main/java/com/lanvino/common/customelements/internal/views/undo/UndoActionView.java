package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar that shows a message with an undo button for a while, then hides itself; the listener
 * hears the undo click.
 */
public class UndoActionView extends LinearLayout {

	/**
	 * Listener with empty callbacks, so users override only what they need.
	 */
	public static class UndoActionAdapter {
		public void onUndoClicked() {
		}
	}

	private final TextView mMessage;
	private final Button mButton;
	private int mDuration;
	@Nullable
	private UndoActionAdapter mListener;
	private final Runnable mHide = () -> hide(false);

	public UndoActionView(Context context) {
		this(context, null);
	}

	public UndoActionView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mMessage = new TextView(context);
		mButton = new Button(context);
		addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mButton.setOnClickListener(v -> hide(true));
		setVisibility(GONE);
	}

	public UndoActionView setButtonText(@StringRes int text) {
		mButton.setText(text);
		return this;
	}

	public UndoActionView setMessageText(@NonNull String text) {
		mMessage.setText(text);
		return this;
	}

	/**
	 * How long the bar stays, in milliseconds.
	 */
	public UndoActionView setDuration(int durationMs) {
		mDuration = durationMs;
		return this;
	}

	public UndoActionView setListener(@Nullable UndoActionAdapter listener) {
		mListener = listener;
		return this;
	}

	/**
	 * Shows the bar for the set duration.
	 *
	 * @param maxLines how many lines the message may take
	 */
	public void show(int maxLines) {
		mMessage.setMaxLines(maxLines);
		removeCallbacks(mHide);
		setVisibility(VISIBLE);
		postDelayed(mHide, mDuration);
	}

	private void hide(boolean undone) {
		removeCallbacks(mHide);
		if (getVisibility() != VISIBLE) {
			return;
		}
		setVisibility(GONE);
		if (undone && mListener != null) {
			mListener.onUndoClicked();
		}
	}
}
