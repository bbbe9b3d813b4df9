package com.lanvino.voip.ui.shared;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;

/**
 * Where the activity resolver sends a request while the app is still starting: once the app's
 * service and the controllers run, it opens the activity first asked for (its ORIGINAL_INTENT
 * extra), or the main activity, and closes.
 */
public class SplashActivity extends AppCompatActivity {

	private static final String TAG = "SplashActivity";
	private static final long CHECK_INTERVAL_MS = 100;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mCheck = this::openWhenReady;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openWhenReady();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mCheck);
		super.onDestroy();
	}

	private void openWhenReady() {
		if (ControllersService.get() == null || Controllers.isDestroyed() || Observables.isDestroyed()) {
			mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
			return;
		}
		Intent original = getIntent().getParcelableExtra("ORIGINAL_INTENT");
		Intent next = original != null ? original : new Intent(this, ModuleClassFinder.instance.getMainActivityClass());
		Log.d(TAG, "App ready, opening " + next.getComponent());
		startActivity(next);
		finish();
	}
}
