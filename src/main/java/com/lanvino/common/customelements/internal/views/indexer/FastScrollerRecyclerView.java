/*
 * Draws an index bar over the list's right edge after the RecyclerView draws itself. The bar's
 * letters come from the adapter's SectionIndexer and are cached until the adapter or its data
 * changes. A touch that lands in the bar is claimed before the rows see it. Each down or move then
 * maps the finger's height to a section and scrolls there, and an up or cancel ends indexing and
 * hides the preview. The bar's rectangle is recomputed from the current size for every draw and
 * hit test, and drawing, touch handling and getAlphabetStringSize share one section cache.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * A RecyclerView with an alphabet index bar along its right edge. The letters are the sections of
 * the adapter, when it is a {@link SectionIndexer}; touching or dragging over a letter scrolls the
 * list to that section's first position and shows the letter in a preview box in the middle.
 * Text sizes are in sp; bar width, margin and corner radius in pixels.
 */
public class FastScrollerRecyclerView extends RecyclerView {

	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBarRect = new RectF();

	/**
	 * Even when true, the bar appears only while the adapter yields at least one section.
	 */
	private boolean mIndexerVisible = true;
	private float mBarWidth = 20;
	private float mBarMargin;
	private int mCornerRadius;
	private float mPreviewTextSize;

	/** Sections read from the adapter, dropped whenever its data changes. */
	@Nullable
	private Object[] mSections;
	/**
	 * -1 while no letter is picked; scrollToSectionAt compares against it, so the list scrolls
	 * only when the finger crosses into another letter.
	 */
	private int mCurrentSection = -1;
	/**
	 * True from a down inside the bar until the matching up or cancel; only then do moves scroll
	 * and the preview show.
	 */
	private boolean mIndexing;

	private final AdapterDataObserver mObserver = new AdapterDataObserver() {
		@Override
		public void onChanged() {
			// Dropping the cache makes the next getSections ask the adapter again, and the redraw
			// shows the new letters.
			mSections = null;
			invalidate();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			// Each range event goes through onChanged, because any insert, removal, change or move
			// can alter the sections.
			onChanged();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			onChanged();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			onChanged();
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			onChanged();
		}
	};

	public FastScrollerRecyclerView(Context context) {
		this(context, null);
	}

	public FastScrollerRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// Transparent by default, so only the letters show until setIndexBarColor is called.
		mBarPaint.setColor(Color.TRANSPARENT);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mPreviewPaint.setColor(Color.GRAY);
		mPreviewTextPaint.setColor(Color.WHITE);
		mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
		setIndexTextSize(12);
		setPreviewTextSize(40);
	}

	@Override
	public void setAdapter(@Nullable Adapter adapter) {
		// The old adapter is unregistered first, so its later changes no longer clear this view's
		// cache.
		Adapter old = getAdapter();
		if (old != null) {
			old.unregisterAdapterDataObserver(mObserver);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(mObserver);
		}
		// A new adapter may bring other sections, so the cache is emptied and refilled lazily.
		mSections = null;
	}

	public void setAlphabetIndexerVisibility(boolean visible) {
		mIndexerVisible = visible;
		invalidate();
	}

	/** How many letters the index bar holds (0 when the adapter gives none). */
	public int getAlphabetStringSize() {
		Object[] sections = getSections();
		return sections == null ? 0 : sections.length;
	}

	public void setIndexTextSize(int sp) {
		mTextPaint.setTextSize(spToPx(sp));
		invalidate();
	}

	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
		mPreviewTextPaint.setTypeface(typeface);
		invalidate();
	}

	public void setIndexBarColor(@ColorInt int color) {
		mBarPaint.setColor(color);
		invalidate();
	}

	public void setIndexBarCornerRadius(int radius) {
		mCornerRadius = radius;
		invalidate();
	}

	public void setIndexbarMargin(float margin) {
		mBarMargin = margin;
		invalidate();
	}

	public void setIndexbarWidth(float width) {
		mBarWidth = width;
		invalidate();
	}

	public void setIndexBarTextColor(@ColorInt int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setPreviewTextSize(int sp) {
		mPreviewTextSize = spToPx(sp);
		mPreviewTextPaint.setTextSize(mPreviewTextSize);
	}

	public void setPreviewTextColor(@ColorInt int color) {
		mPreviewTextPaint.setColor(color);
	}

	public void setPreviewColor(@ColorInt int color) {
		mPreviewPaint.setColor(color);
	}

	@Nullable
	private Object[] getSections() {
		// Only a SectionIndexer adapter fills the cache; with any other adapter, or none, the
		// field stays null and the check repeats on every call.
		if (mSections == null && getAdapter() instanceof SectionIndexer) {
			mSections = ((SectionIndexer) getAdapter()).getSections();
		}
		return mSections;
	}

	private boolean isIndexShown() {
		Object[] sections = getSections();
		return mIndexerVisible && sections != null && sections.length > 0;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!isIndexShown()) {
			return;
		}
		Object[] sections = getSections();
		// Rebuilt here because the view's size may have changed since the last draw.
		updateBarRect();
		canvas.drawRoundRect(mBarRect, mCornerRadius, mCornerRadius, mBarPaint);
		// Example: a 520 px bar with 26 sections gives 20 px slots, and letter i is centred at top
		// + 20·i + 10.
		float slot = mBarRect.height() / sections.length;
		// Ascent is negative, so this offset moves the baseline below a slot's centre by half the
		// glyph height, centring each letter vertically.
		float baseline = -(mTextPaint.ascent() + mTextPaint.descent()) / 2f;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), mBarRect.centerX(), mBarRect.top + slot * i + slot / 2f + baseline, mTextPaint);
		}
		// The range check keeps a picked index from reaching past a section list that has since
		// shrunk.
		if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
			// The preview is a square twice the preview text size across, centred in the view,
			// with corner radius a quarter of that half-size.
			float half = mPreviewTextSize;
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			canvas.drawRoundRect(new RectF(cx - half, cy - half, cx + half, cy + half), half / 4, half / 4, mPreviewPaint);
			float previewBaseline = -(mPreviewTextPaint.ascent() + mPreviewTextPaint.descent()) / 2f;
			canvas.drawText(String.valueOf(sections[mCurrentSection]), cx, cy + previewBaseline, mPreviewTextPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the down inside the bar stops the list from starting its own scroll or handing
		// the touch to a row; the rest of the gesture then arrives at onTouchEvent.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isInBar(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!isInBar(ev)) {
					break;
				}
				mIndexing = true;
				// fall through: the first touch already picks a letter
			case MotionEvent.ACTION_MOVE:
				if (mIndexing) {
					scrollToSectionAt(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIndexing) {
					// Resetting to -1 hides the preview and lets the next touch on the same letter
					// scroll again.
					mIndexing = false;
					mCurrentSection = -1;
					invalidate();
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isInBar(MotionEvent ev) {
		if (!isIndexShown()) {
			return false;
		}
		updateBarRect();
		return mBarRect.contains(ev.getX(), ev.getY());
	}

	private void scrollToSectionAt(float y) {
		Object[] sections = getSections();
		if (sections == null || sections.length == 0) {
			return;
		}
		// Example: top 8, slot 20 and y 75 give (75 - 8) / 20 = 3.35, so section 3; a y above or
		// below the bar is clamped to the first or last section.
		int section = (int) ((y - mBarRect.top) / (mBarRect.height() / sections.length));
		section = Math.max(0, Math.min(sections.length - 1, section));
		if (section != mCurrentSection) {
			mCurrentSection = section;
			// The cast holds because the cache is non-null only when the current adapter is a
			// SectionIndexer.
			int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
			// A LinearLayoutManager puts the section's first item at the top; other managers only
			// bring it into view.
			if (getLayoutManager() instanceof LinearLayoutManager) {
				((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
			} else {
				scrollToPosition(position);
			}
		}
		invalidate();
	}

	private void updateBarRect() {
		// Example: width 1080, margin 8 and bar width 20 give left 1052 and right 1072; top and
		// bottom are inset by the margin too.
		mBarRect.set(getWidth() - mBarMargin - mBarWidth, mBarMargin, getWidth() - mBarMargin, getHeight() - mBarMargin);
	}

	private float spToPx(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}
}
