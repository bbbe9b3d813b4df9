package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lanvino.common.R;

/**
 * A key of the dial pad: its digit, and under it either its letters or an icon (the voicemail
 * icon on key 1). Set in the layout through the keyDigit, keyLetters and keyIcon attributes; the
 * content color paints the digit, the letters and the icon alike.
 */
public class DialerButton extends View {

	private final Paint mDigitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLettersPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	@Nullable
	private String mDigit;
	@Nullable
	private String mLetters;
	@Nullable
	private Drawable mIcon;
	private boolean mHideText;
	@ColorInt
	private int mContentColor = Color.BLACK;

	public DialerButton(Context context) {
		this(context, null);
	}

	public DialerButton(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialerButton);
		mDigit = a.getString(R.styleable.DialerButton_keyDigit);
		mLetters = a.getString(R.styleable.DialerButton_keyLetters);
		Drawable icon = a.getDrawable(R.styleable.DialerButton_keyIcon);
		a.recycle();
		mDigitPaint.setTextAlign(Paint.Align.CENTER);
		mDigitPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, getResources().getDisplayMetrics()));
		mLettersPaint.setTextAlign(Paint.Align.CENTER);
		mLettersPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
		setClickable(true);
		setIcon(icon);
		setContentColor(mContentColor);
	}

	/**
	 * Color of the digit, the letters and the icon.
	 */
	public void setContentColor(@ColorInt int color) {
		mContentColor = color;
		mDigitPaint.setColor(color);
		mLettersPaint.setColor(color);
		if (mIcon != null) {
			mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		invalidate();
	}

	/**
	 * The icon shown under the digit instead of the letters; null for none.
	 */
	public void setIcon(@Nullable Drawable icon) {
		mIcon = icon == null ? null : icon.mutate();
		if (mIcon != null) {
			mIcon.setColorFilter(mContentColor, PorterDuff.Mode.SRC_IN);
		}
		invalidate();
	}

	/**
	 * Hides the letters under the digit; the digit stays.
	 */
	public void setHideText(boolean hideText) {
		mHideText = hideText;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		Paint.FontMetrics digit = mDigitPaint.getFontMetrics();
		// The digit sits just above the middle, the letters or the icon just below it.
		float digitBaseline = cy - digit.descent;
		if (mDigit != null) {
			canvas.drawText(mDigit, cx, digitBaseline, mDigitPaint);
		}
		if (mIcon != null) {
			int size = Math.round(mLettersPaint.getTextSize() * 1.5f);
			int left = Math.round(cx - size / 2f);
			int top = Math.round(cy);
			mIcon.setBounds(left, top, left + size, top + size);
			mIcon.draw(canvas);
		} else if (!mHideText && mLetters != null) {
			canvas.drawText(mLetters, cx, cy - mLettersPaint.getFontMetrics().ascent, mLettersPaint);
		}
	}
}
