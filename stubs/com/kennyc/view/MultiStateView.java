// Stand-in for the MultiStateView library (com.kennyc.view), which no registry here serves: a FrameLayout
// that shows one of four views (content, error, empty, loading). The content view is the layout's child;
// the others come from setViewForState, the empty one defaulting to a plain TextView.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MultiStateView extends FrameLayout {

	public static final int VIEW_STATE_CONTENT = 0;
	public static final int VIEW_STATE_ERROR = 1;
	public static final int VIEW_STATE_EMPTY = 2;
	public static final int VIEW_STATE_LOADING = 3;

	private final SparseArray<View> mViews = new SparseArray<>();
	private int mViewState = VIEW_STATE_CONTENT;
	private boolean mAnimateLayoutChanges;

	public MultiStateView(Context context) {
		super(context);
	}

	public MultiStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (mViews.get(VIEW_STATE_CONTENT) == null && mViews.indexOfValue(child) < 0) {
			mViews.put(VIEW_STATE_CONTENT, child);
		}
		child.setVisibility(mViews.get(mViewState) == child ? VISIBLE : GONE);
	}

	public void setViewForState(int layoutRes, int state) {
		setViewForState(LayoutInflater.from(getContext()).inflate(layoutRes, this, false), state);
	}

	private void setViewForState(View view, int state) {
		View old = mViews.get(state);
		if (old != null) {
			removeView(old);
		}
		mViews.put(state, view);
		addView(view);
	}

	public View getView(int state) {
		if (state == VIEW_STATE_EMPTY && mViews.get(state) == null) {
			setViewForState(new TextView(getContext()), state);
		}
		return mViews.get(state);
	}

	public int getViewState() {
		return mViewState;
	}

	/** When set, the view of a newly set state fades in. */
	public void setAnimateLayoutChanges(boolean animate) {
		mAnimateLayoutChanges = animate;
	}

	public void setViewState(int state) {
		boolean changed = state != mViewState;
		mViewState = state;
		for (int i = 0; i < mViews.size(); i++) {
			mViews.valueAt(i).setVisibility(mViews.keyAt(i) == state ? VISIBLE : GONE);
		}
		View shown = mViews.get(state);
		if (changed && mAnimateLayoutChanges && shown != null) {
			shown.setAlpha(0f);
			shown.animate().alpha(1f);
		}
	}
}
