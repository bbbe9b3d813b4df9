/*
 * Shows one screen, created by the activity's new screen manager from the builder's settings, in a
 * dialog window. The builder is kept for the dialog's whole life, so the first build in onCreate
 * and every later rebuild in onStart use the same screen, bundle, anchor and colours. onCreate
 * builds the screen and sets up the window, onStart starts and resumes it, and onStop pauses,
 * stops and destroys it and flags a rebuild. The result receiver is read at each build, so a
 * receiver set later reaches only screens built after that.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * A dialog that shows one screen. The screen is built when the dialog shows and destroyed when
 * it is dismissed; what it publishes goes to the screen that opened the dialog for a result.
 * With an anchor view the dialog pops up under the anchor, with an arrow pointing at it.
 */
public class ScreenHolderDialog extends AppCompatDialog {

	/**
	 * Style -1 wraps the screen; this one fills the window.
	 */
	public static final int STYLE_FULL = 4;
	/**
	 * Side of the square arrow in dp, scaled by display density in withArrow: at density 2.0 it is
	 * 24 px.
	 */
	private static final int ARROW_SIZE_DP = 12;

	private final Builder mBuilder;
	@Nullable
	private AbstractScreen mResultReceiver;
	/**
	 * Null before onCreate, when the screen manager returns no screen, and between onStop and the
	 * next onStart.
	 */
	@Nullable
	private AbstractScreen mScreen;
	/** The coordinator of the screen that showed the dialog: the held screen moves through it. */
	@Nullable
	private ICoordinator mCoordinator;
	/** Set when the held screen was destroyed on dismiss; the next show builds it again. */
	private boolean mRebuild;

	/**
	 * Only the screen is required. Unset values default to style -1 (the window wraps the screen),
	 * centre gravity and arrow colour 0, and no background colour.
	 */
	public static final class Builder {
		private final AbstractActivity mActivity;
		private IScreenEnum mScreen;
		private int mStyle = -1;
		@Nullable
		private Bundle mBundle;
		@Nullable
		private View mAnchorView;
		/**
		 * Used only with an anchor: BOTTOM puts the dialog under the anchor, and any other value
		 * aligns it with the anchor's top.
		 */
		private int mGravity = Gravity.CENTER;
		@ColorInt
		private int mArrowColor;
		/**
		 * Boxed so that null means the window keeps its theme background, which is different from
		 * an explicit colour of 0.
		 */
		@Nullable
		@ColorInt
		private Integer mBackgroundColor;

		Builder(@NonNull Activity activity) {
			// The activity has to be an AbstractActivity; any other activity throws
			// ClassCastException here.
			mActivity = (AbstractActivity) activity;
		}

		public Builder screen(@NonNull IScreenEnum screen) {
			mScreen = screen;
			return this;
		}

		public Builder style(int style) {
			mStyle = style;
			return this;
		}

		public Builder bundle(@Nullable Bundle bundle) {
			mBundle = bundle;
			return this;
		}

		public Builder anchorView(@Nullable View anchorView) {
			mAnchorView = anchorView;
			return this;
		}

		public Builder gravity(int gravity) {
			mGravity = gravity;
			return this;
		}

		public Builder arrowColor(@ColorInt int arrowColor) {
			mArrowColor = arrowColor;
			return this;
		}

		public Builder backgroundColor(@ColorInt int backgroundColor) {
			mBackgroundColor = backgroundColor;
			return this;
		}

		@NonNull
		public ScreenHolderDialog build() {
			if (mScreen == null) {
				throw new IllegalStateException("No screen to hold");
			}
			return new ScreenHolderDialog(this);
		}
	}

	@NonNull
	public static Builder builder(@NonNull Activity activity) {
		return new Builder(activity);
	}

	private ScreenHolderDialog(@NonNull Builder builder) {
		super(builder.mActivity);
		mBuilder = builder;
		// Requested in the constructor because window features have to be set before onCreate sets
		// the content view.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * The screen that gets what the held screen publishes.
	 */
	public void setResultReceiver(@Nullable AbstractScreen receiver) {
		mResultReceiver = receiver;
	}

	public void setCoordinator(@Nullable ICoordinator coordinator) {
		mCoordinator = coordinator;
	}

	@Nullable
	public ICoordinator getCoordinator() {
		return mCoordinator;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreen = mBuilder.mActivity.getNewScreenManager().create(mBuilder.mScreen, mBuilder.mBundle, this, mResultReceiver);
		// Without a screen the dialog closes at once and no window setup runs.
		if (mScreen == null) {
			dismiss();
			return;
		}
		setContentView(mBuilder.mAnchorView != null ? withArrow(mScreen.getLayout()) : mScreen.getLayout());
		Window window = getWindow();
		if (window == null) {
			return;
		}
		if (mBuilder.mBackgroundColor != null) {
			window.setBackgroundDrawable(new ColorDrawable(mBuilder.mBackgroundColor));
		}
		// Any other style keeps the window's default size.
		if (mBuilder.mStyle == STYLE_FULL) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (mBuilder.mAnchorView != null) {
			int[] location = new int[2];
			mBuilder.mAnchorView.getLocationOnScreen(location);
			WindowManager.LayoutParams params = window.getAttributes();
			// Top-start gravity makes x and y offsets from the screen's top-left. For an anchor at
			// (100, 400) that is 48 px high, BOTTOM gives x 100 and y 448, and any other gravity
			// gives y 400.
			params.gravity = Gravity.TOP | Gravity.START;
			params.x = location[0];
			params.y = mBuilder.mGravity == Gravity.BOTTOM ? location[1] + mBuilder.mAnchorView.getHeight() : location[1];
			window.setAttributes(params);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A dialog shown again after dismissal gets onStart but not a second onCreate, so the
		// screen destroyed in onStop is rebuilt here. If the build fails, the content is left as
		// it was and no screen is started.
		if (mRebuild) {
			mRebuild = false;
			mScreen = mBuilder.mActivity.getNewScreenManager().create(mBuilder.mScreen, mBuilder.mBundle, this, mResultReceiver);
			if (mScreen != null) {
				setContentView(mBuilder.mAnchorView != null ? withArrow(mScreen.getLayout()) : mScreen.getLayout());
			}
		}
		if (mScreen != null) {
			mScreen.onStart(mBuilder.mBundle);
			mScreen.onResume();
		}
	}

	@Override
	protected void onStop() {
		// The field is cleared and the rebuild flagged before the teardown calls, which run in
		// reverse lifecycle order.
		if (mScreen != null) {
			AbstractScreen screen = mScreen;
			mScreen = null;
			mRebuild = true;
			screen.onPause(true);
			screen.onStop(true);
			screen.onDestroy(true);
		}
		super.onStop();
	}

	/**
	 * Puts the screen under a small triangle in the arrow colour, pointing up at the anchor.
	 */
	private View withArrow(@NonNull View content) {
		int size = Math.round(ARROW_SIZE_DP * getContext().getResources().getDisplayMetrics().density);
		Path path = new Path();
		// Apex at the top middle and base along the bottom, so the triangle points up. PathShape
		// scales the path from its size by size frame to the drawable's bounds.
		path.moveTo(0, size);
		path.lineTo(size / 2f, 0);
		path.lineTo(size, size);
		path.close();
		ShapeDrawable arrow = new ShapeDrawable(new PathShape(path, size, size));
		arrow.getPaint().setColor(mBuilder.mArrowColor);
		ImageView arrowView = new ImageView(getContext());
		arrowView.setImageDrawable(arrow);

		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		// The arrow sits at the column's start edge. That edge lines up with the window's x, which
		// is the anchor's left edge.
		column.addView(arrowView, new LinearLayout.LayoutParams(size, size));
		column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return column;
	}
}
