/*
 * Base activity that hosts a ScreenManager and keeps it in step with the Android lifecycle.
 * onCreate builds the manager, then lets ActivityResolver redirect to another activity; only when
 * none is chosen does it mark the manager CREATED and show screens. Later lifecycle callbacks
 * forward their state, with whether the activity is finishing. Back presses, permission answers
 * and activity results reach the manager or its current screen first.
 */
package com.lanvino.common.uiframework.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.lanvino.common.R;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import java.lang.ref.WeakReference;

/**
 * An activity that shows screens. On creation it first asks {@link ActivityResolver} whether the
 * app is ready for it (else the resolved activity opens instead); then its {@link ScreenManager}
 * restores the saved screens or shows {@link #getStartScreen()}, and follows its lifecycle.
 */
public abstract class AbstractActivity extends AppCompatActivity {

	/**
	 * Weak, so a focused activity can still be garbage collected once destroyed; it starts empty,
	 * so getFocusedActivity returns null until one is set.
	 */
	private static WeakReference<AbstractActivity> sFocusedActivity = new WeakReference<>(null);

	private ScreenManager mScreenManager;

	/**
	 * The activity the user saw last, while it lives.
	 */
	@Nullable
	public static Activity getFocusedActivity() {
		return sFocusedActivity.get();
	}

	public static void setFocusedActivity(@Nullable AbstractActivity activity) {
		sFocusedActivity = new WeakReference<>(activity);
	}

	/**
	 * The screen shown when there is no saved state.
	 */
	@NonNull
	protected abstract IScreenEnum getStartScreen();

	@NonNull
	public ScreenManager getNewScreenManager() {
		return mScreenManager;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abstract_activity);
		// Built before the resolver check, so the manager exists even when this activity finishes
		// at once and its later lifecycle callbacks still forward to it.
		mScreenManager = new ScreenManager(this, (ViewGroup) findViewById(R.id.screen_container));

		Intent resolved = ActivityResolver.get().convertIntent(getIntent(), savedInstanceState, this);
		// A resolved intent naming another class replaces this activity; one with no component, or
		// naming this class, lets creation go on.
		if (resolved.getComponent() != null && !getClass().getName().equals(resolved.getComponent().getClassName())) {
			startActivity(resolved);
			finish();
			// Returning here skips the CREATED state and the start screen for an activity that is
			// being replaced.
			return;
		}

		mScreenManager.setActivityState(EActivityState.CREATED, false);
		// When restore returns false, the start screen is shown with the launching intent's
		// extras.
		if (!mScreenManager.restore(savedInstanceState)) {
			mScreenManager.flow(getIntent().getExtras()).goTo(getStartScreen());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mScreenManager.setActivityState(EActivityState.STARTED, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScreenManager.setActivityState(EActivityState.RESUMED, false);
	}

	@Override
	protected void onPause() {
		// Pause, stop and destroy reach the manager before the framework's own handling, while
		// start and resume reach it after.
		mScreenManager.setActivityState(EActivityState.PAUSED, isFinishing());
		super.onPause();
	}

	@Override
	protected void onStop() {
		mScreenManager.setActivityState(EActivityState.STOPPED, isFinishing());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mScreenManager.setActivityState(EActivityState.DESTROYED, isFinishing());
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// After super, so the manager's state is added to the bundle the framework has already
		// filled.
		mScreenManager.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// The manager gets the back press first; only when it returns false does the default back
		// handling run.
		if (!mScreenManager.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mScreenManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// After the manager, PermissionHandler publishes each answer on the permission
		// observables.
		PermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AbstractScreen screen = mScreenManager.getCurrentScreen();
		// With no current screen the result is dropped.
		if (screen != null) {
			screen.onActivityResult(requestCode, resultCode, data);
		}
	}
}
