package com.lanvino.common.customelements.internal.views.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The letter index beside a list: '#' and A to Z, one under the other, spread over the view's
 * height (the letter an {@link IndexedItem} is filed under).
 */
public class IndexLettersView extends View {

	private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexLettersView(Context context) {
		this(context, null);
	}

	public IndexLettersView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
	}

	public void setTextColor(@ColorInt int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = LETTERS.length();
		float slot = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) count;
		// Letters fill their slot up to the view's width, whichever is smaller.
		mPaint.setTextSize(Math.min(slot, getWidth() - getPaddingLeft() - getPaddingRight()) * 0.8f);
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float centerToBaseline = -(fm.ascent + fm.descent) / 2f;
		for (int i = 0; i < count; i++) {
			float cy = getPaddingTop() + slot * i + slot / 2f;
			canvas.drawText(LETTERS, i, i + 1, cx, cy + centerToBaseline, mPaint);
		}
	}
}
