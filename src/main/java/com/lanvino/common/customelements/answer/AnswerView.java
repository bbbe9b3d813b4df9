package com.lanvino.common.customelements.answer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The answer/decline control of an incoming call: a handle in the middle, ringed by a circle line
 * and by ripple lines that keep spreading from it, and an option at each end. Dragging the handle
 * onto the left option declines, onto the right option answers; let go elsewhere, it springs back.
 */
public class AnswerView extends View {

	/**
	 * Hears which option the handle was dragged onto.
	 */
	public interface Listener {
		void onLeftOptionSelected();

		void onRightOptionSelected();
	}

	private static final int RIPPLES = 3;
	private static final long RIPPLE_PERIOD_MS = 1800;

	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRipplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ValueAnimator mRippleAnimator = ValueAnimator.ofFloat(0f, 1f);
	private boolean mRightOptionVisible = true;
	@Nullable
	private Listener mListener;
	/** Handle offset from the middle while dragged, in pixels. */
	private float mDragOffset;
	private float mDownX;
	private boolean mDragging;

	public AnswerView(Context context) {
		this(context, null);
	}

	public AnswerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeWidth(stroke);
		mCirclePaint.setColor(Color.WHITE);
		mRipplePaint.setStyle(Paint.Style.STROKE);
		mRipplePaint.setStrokeWidth(stroke / 2);
		mRipplePaint.setColor(Color.WHITE);
		mRippleAnimator.setDuration(RIPPLE_PERIOD_MS);
		mRippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mRippleAnimator.setInterpolator(new LinearInterpolator());
		mRippleAnimator.addUpdateListener(animation -> invalidate());
	}

	public void setRippleLineColor(@ColorInt int color) {
		mRipplePaint.setColor(color);
		invalidate();
	}

	/**
	 * Color of the lines around the handle and the options.
	 */
	public void setCircleLineColor(@ColorInt int color) {
		mCirclePaint.setColor(color);
		invalidate();
	}

	/**
	 * Shows or hides the right (answer) option; hidden, the handle cannot be dragged onto it.
	 */
	public void setRightOptionVisible(boolean visible) {
		mRightOptionVisible = visible;
		invalidate();
	}

	public void setListener(@Nullable Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mRippleAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		mRippleAnimator.cancel();
		super.onDetachedFromWindow();
	}

	private float radius() {
		return Math.min(getWidth() / 6f, getHeight() / 2f) * 0.8f;
	}

	/** Distance from the middle to the centre of each option. */
	private float reach() {
		return getWidth() / 2f - radius() - mCirclePaint.getStrokeWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = radius();
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float reach = reach();
		canvas.drawCircle(cx - reach, cy, r, mCirclePaint);
		if (mRightOptionVisible) {
			canvas.drawCircle(cx + reach, cy, r, mCirclePaint);
		}
		float handleX = cx + mDragOffset;
		if (!mDragging) {
			// Each ripple grows from the handle to the options and fades as it goes.
			float phase = (Float) mRippleAnimator.getAnimatedValue();
			int alpha = Color.alpha(mRipplePaint.getColor());
			for (int i = 0; i < RIPPLES; i++) {
				float p = (phase + i / (float) RIPPLES) % 1f;
				mRipplePaint.setAlpha(Math.round(alpha * (1f - p)));
				canvas.drawCircle(handleX, cy, r + (reach - r) * p, mRipplePaint);
			}
			mRipplePaint.setAlpha(alpha);
		}
		canvas.drawCircle(handleX, cy, r, mCirclePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float reach = reach();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (Math.abs(event.getX() - getWidth() / 2f) > radius()) {
					return false;
				}
				mDownX = event.getX();
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				float max = mRightOptionVisible ? reach : 0;
				mDragOffset = Math.max(-reach, Math.min(max, event.getX() - mDownX));
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// The handle counts as on an option once it covers most of it.
				boolean left = mDragOffset <= -reach + radius() / 2;
				boolean right = mRightOptionVisible && mDragOffset >= reach - radius() / 2;
				reset();
				if (mListener != null && left) {
					mListener.onLeftOptionSelected();
				} else if (mListener != null && right) {
					mListener.onRightOptionSelected();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				reset();
				return true;
			default:
				return false;
		}
	}

	private void reset() {
		mDragging = false;
		mDragOffset = 0;
		invalidate();
	}
}
