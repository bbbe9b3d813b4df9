/*
 * Starts the application process and later tears it down. onCreate stores the singleton, publishes
 * state 1 for component 1 and, unless this is a Good Dynamics build, calls finishAppInit.
 * finishAppInit runs once and, in a fixed order, sets up the graph, crash reporting, storage,
 * Android components and the controller/SIP framework, then publishes state 3. die is re-entered
 * several times: from another thread, after activities finish, and after the service reports
 * destroyed. Only when every precondition holds does it destroy the singletons, run
 * destroyFramework on the computation scheduler and, if allowed, exit the process.
 */
package com.lanvino.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.gooddynamics.GoodEventHandler;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.DevFlags;
import com.lanvino.common.modules.InitializerForSlowComponentsNeededEarly;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.AndroidIntegrationComponents;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.suainterface.jni.NativeCrashHandler;
import com.lanvino.common.uiframework.helpers.ProximityManager;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.AppClock;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogConfigurator;
import com.lanvino.common.util.NativeCrashManager;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.reactive.CustomSchedulers;
import com.google.firebase.FirebaseApp;
import com.squareup.leakcanary.LeakCanary;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class BriaApplication extends MultiDexApplication {

	private static final String TAG = "BriaApplication";

	/**
	 * Returns null until onCreate has run, because mInstance is only assigned there.
	 */
	public static BriaApplication getInstance() {
		return mInstance;
	}

	private static BriaApplication mInstance;
	/**
	 * Set by die and read by mLivingActivitiesObserver, so an empty activity list triggers
	 * teardown only after shutdown has begun, not during normal use.
	 */
	private AtomicBoolean mIsShuttingDown = new AtomicBoolean(false);
	/**
	 * Set only after every step of finishAppInit has run, so a step that throws leaves it false
	 * and a later call repeats the earlier steps.
	 */
	private boolean briaAppInitComplete = false;

	public boolean isBriaAppInitComplete() {
		return briaAppInitComplete;
	}

	@Override
	public void onCreate() {
		AndroidLog.d(TAG, TAG + ".onCreate [start]");

		AndroidLog.i(TAG, "Initializing " + CustomSchedulers.class.getSimpleName());

		// Assigned before super.onCreate and before the LeakCanary check, so getInstance is
		// non-null even in the analyzer process.
		mInstance = this;
		ComponentLifecycle.INSTANCE.publishComponentState(1, 1);
		super.onCreate();
		// In the LeakCanary analyzer process none of the app's own initialization runs.
		if (LeakCanary.isInAnalyzerProcess(this)) {
			return;
		}
		IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(this, false);
		AppClock.start();

		// In Good Dynamics builds initialization is deferred to a later public finishAppInit call,
		// and isBriaAppInitComplete stays false until then.
		if (!Utils.Build.isGoodDynamicsBuild(this)) {
			finishAppInit();
		}

		Log.d(TAG, TAG + ".onCreate [end]");
	}

	public void finishAppInit() {
		Log.d("BriaApp", "finishAppInit is called");

		if (briaAppInitComplete) {
			Log.d("BriaApp", "finishAppInit is already called - do not initialize twice");
			return;
		}
		registerComponentCallbacks(new BriaApplicationComponentCallbacks());
		// The graph must exist before crash reporting and the activity tracker below, which both
		// read from BriaGraph.
		BriaGraph.INSTANCE.initialize(this);
		Analytics.init(this);
		LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(this);
		initializeCrashReporting();
		initializeStorage();
		DevFlags.setUp();
		InitializerForSlowComponentsNeededEarly.initialize();
		initializeAndroidComponents();
		ClientConfig.get().init(this);
		initializeFramework();

		// Tracking starts before the observer is attached; the field mLivingActivitiesObserver
		// keeps a strong reference to that observer for the application's lifetime.
		BriaGraph.INSTANCE.getLivingActivitiesTracker().track();
		BriaGraph.INSTANCE.getLivingActivitiesTracker().getObservable()
				.attachWeakObserver(mLivingActivitiesObserver);
		BriaGraph.INSTANCE.getAppLifetimeReceivers().register();
		// State 3 is the only state in which die proceeds with destroying components.
		ComponentLifecycle.INSTANCE.publishComponentState(1, 3);
		briaAppInitComplete = true;
		PushMessageHelper.saveExistingPushToken();

		Log.d("BriaApp", "finishAppInit ended");
	}

	/**
	 * Passed to accounts.prepareShutdown in die; when the accounts report ready, Settings is
	 * destroyed and the process exits.
	 */
	private IAccountsShutdownReadyListener mAccountsShutdownReadyListener = new IAccountsShutdownReadyListener() {
		@Override
		public void onReadyToShutdown() {
			Log.d(TAG, "onReadyToShutdown - executing System.exit(0)");
			Settings.get(BriaApplication.this).destroy();
			System.exit(0);
		}
	};

	private void initializeCrashReporting() {
		Log.d(TAG, "initializeCrashReporting [start]");

		// Both flags are read once and reused, because each handler has a check step here and a
		// registration step at the end.
		boolean cpcCrashHandlerEnabled = Utils.Build.isCpcCrashHandlerEnabled(this);
		if (cpcCrashHandlerEnabled) {
			CpcExceptionHandler.checkIfCrashed();
		}

		boolean ndkCrashHandlerEnabled = Utils.Build.isNdkCrashHandlerEnabled(this);
		if (ndkCrashHandlerEnabled) {
			NativeCrashManager.initFromContext(this);
			// The system log is saved only when a native crash from an earlier run is detected.
			if (NativeCrashManager.checkIfCrashed()) {
				NativeCrashManager.saveSystemLog(this);
			}
		}

		BriaGraph.INSTANCE.getCrashlytics().sendPendingReports();
		CrashInDebug.INSTANCE.init(BriaGraph.INSTANCE.getCrashlytics());

		// A Firebase failure is only logged, so the remaining crash-reporting setup still runs.
		try {
			FirebaseApp.initializeApp(this);
		} catch (Throwable e) {
			Log.d(TAG, "Firebase init failed.", e);
		}

		// Native libraries are loaded before Breakpad is set up further down.
		Utils.loadCPLibraries(this);

		if (Utils.Build.isHockeyAppEnabled(this)) {
			Log.d(TAG, "Initializing HockeyApp crash manager");
			CrashManager.initialize(this, getString(R.string.app_hockeyapp_id), new CrashManagerListener() {
				@Override
				public String getDescription() {
					// Evaluated when a crash report is built, not at initialization time.
					return Utils.Build.getHockeyAppCrashDescription(BriaApplication.this);
				}
			});
		}

		if (ndkCrashHandlerEnabled) {
			Log.d(TAG, "Initializing Breakpad crash manager");
			Constants.loadFromContext(this);
			NativeCrashHandler.setUpBreakpad(Constants.FILES_PATH);
		}

		if (cpcCrashHandlerEnabled) {
			CpcExceptionHandler.register(this);
		}

		Log.d(TAG, "initializeCrashReporting [end]");
	}

	private void initializeStorage() {
		// Storage module(s)
		GoodEventHandler.get();
		// Both storage singletons are created eagerly here, before the framework starts.
		Settings.get(this);
	}

	private void initializeFramework() {
		ControllerAndSipStackInitializer.INSTANCE.initialize(this);
		// Each stack-manager emission re-installs the RxJava error handler; an error from the
		// observable is rethrown. The disposable is released in destroyFramework.
		mStackManagerDisposable = SipStackManagerInstanceObservable.getObservable().subscribe(
				stackManager -> initializeRxJavaErrorHandler(), e -> {
					throw new RuntimeException(e);
				});
	}

	private AndroidIntegrationComponents mAndroidComponents;

	private void initializeAndroidComponents() {
		// Keeps the components so die can destroy them.
		mAndroidComponents = new AndroidIntegrationComponents(this, ControllerObservable.getObservable());
	}

	/**
	 * UndeliverableException is unwrapped one level. IO, socket, interrupt and timeout errors are
	 * only logged. NullPointerException, IllegalArgumentException and IllegalStateException go to
	 * the current thread's uncaught handler. Anything else reaches Log.fail.
	 */
	private void initializeRxJavaErrorHandler() {
		RxJavaPlugins.setErrorHandler(e -> {
			// Expected errors are only logged; programming errors go to the thread's uncaught exception handler.
			if (e instanceof UndeliverableException) {
				// unwrap to the actual cause
				e = e.getCause();
			}
			Log.w(TAG, "Undeliverable error received from Rx, not sure what to do", e);
			if (e instanceof IOException || e instanceof SocketException) {
				// fine, irrelevant
				return;
			}
			if (e instanceof InterruptedException) {
				// fine, cancellation
				return;
			}
			if (e instanceof TimeoutException) {
				// fine, task took too long
				return;
			}
			if (e instanceof NullPointerException || e instanceof IllegalArgumentException) {
				// that's a bug
				Thread.currentThread().getUncaughtExceptionHandler()
						.uncaughtException(Thread.currentThread(), e);
				return;
			}
			if (e instanceof IllegalStateException) {
				// that's a bug in RxJava or one of operators, since it's "undeliverable"
				Thread.currentThread().getUncaughtExceptionHandler()
						.uncaughtException(Thread.currentThread(), e);
				return;
			}
			Log.fail(TAG, "Failed to handle RxJava exception", e);
		});
	}

	private Disposable mServiceLifecycleDisposable;
	private Disposable mStackManagerDisposable;

	private Consumer<List<Activity>> mLivingActivitiesObserver = new Consumer<List<Activity>>() {
		@Override
		public void accept(List<Activity> list) throws Exception {
			if (mIsShuttingDown.get()) {
				if (list.isEmpty()) {
					Log.d(TAG, "onActivityDestroyed: Last activity - destroying components...");
					// Posted to the main thread so the currently executing activity destruction finishes first.
					new Handler(Looper.getMainLooper()).post(BriaApplication.this::die);
				}
			}
		}
	};

	/**
	 * Example: with two activities alive, the first pass finishes both and returns; the empty-list
	 * event posts die again; if the service's state is then 3, that pass sends COMMAND_SHUT_DOWN
	 * and returns; the state-6 event calls die once more and teardown proceeds.
	 */
	public void die() {
		Log.d(TAG, TAG + ".die [start]");

		mIsShuttingDown.set(true);
		BriaGraph.INSTANCE.getLivingActivitiesTracker().shutDown();

		if (!checkDestructionPreconditions()) {
			return;
		}
		final int C_AUTO = 1;
		int lastState = ComponentLifecycle.INSTANCE.getLastState(C_AUTO);
		// die publishes 4 and later 6, so a repeated call after teardown has started stops here.
		if (lastState >= 4) {
			Log.w(TAG, "die: Not proceeding with 'destroy'. Component state is "
					+ ComponentLifecycle.stateName(lastState), new Exception());
			return;
		}
		// Any state other than 3 here, such as 1 when finishAppInit never completed, exits the
		// process without teardown.
		if (lastState != 3) {
			CrashInDebug.with(TAG, "Got die, but in state " + ComponentLifecycle.stateName(lastState));
			System.exit(0);
			return;
		}
		ComponentLifecycle.INSTANCE.publishComponentState(C_AUTO, 4);
		Log.d(TAG, "die: Destroying singleton components");
		UiStorage.destroy();
		ProximityManager.destroyInstance();
		RemoteBitmapUtils.clear(true);
		mAndroidComponents.destroy();
		Log.d(TAG, "die: Destroyed singleton components");
		// The returned flag tells whether the process can exit once the teardown below is done; if
		// false, the listener calls System.exit(0) once the accounts are ready.
		boolean prepareShutdown = Controllers.get().accounts.prepareShutdown(mAccountsShutdownReadyListener, false);
		// Runs on the main thread before the framework teardown is moved to the computation
		// scheduler.
		CustomSchedulers.destroy();
		// destroyFramework runs on the computation scheduler; the completion callback finishes on
		// the main thread.
		Completable.fromAction(this::destroyFramework)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> {
					Log.i(TAG, "die: All components are now destroyed.");
					ComponentLifecycle.INSTANCE.publishComponentState(C_AUTO, 6);
					ComponentLifecycle.INSTANCE.clearAll();
					Log.d(TAG, TAG + ".die [end]");
					if (prepareShutdown) {
						Log.d(TAG, "die: Calling System.exit(0)");
						Settings.get(BriaApplication.this).destroy();
						System.exit(0);
					}
				}, e -> Log.e(TAG, "Throwable " + e.getMessage()));
	}

	/**
	 * Runs off the main thread. The stack subscription is disposed after the initializer is
	 * destroyed, and BriaGraph is shut down last, after the controller.
	 */
	private void destroyFramework() {
		BriaGraph.INSTANCE.getAppLifetimeReceivers().unregister();
		ControllerAndSipStackInitializer.INSTANCE.destroy();
		dispose(mStackManagerDisposable);
		mStackManagerDisposable = null;
		GenericAnalyticsController.destroyInstance();
		RemoteDebugController.destroyInstance();

		Log.d(TAG, "die: Destroying Controller");
		try {
			((Controller) ControllerObservable.getObservable().firstElement().blockingGet()).shutDown();
		} catch (Throwable e) {
			CrashInDebug.with(TAG, e);
		}
		Log.d(TAG, "die: Destroyed Controller");
		BriaGraph.INSTANCE.shutdown();
	}

	@SuppressLint("RxSubscribeOnError")
	@CheckResult
	private boolean checkDestructionPreconditions() {
		if (!AndroidUtils.isThisMainThread()) {
			Log.d(TAG, "die: Called from " + Thread.currentThread().getName()
					+ ", posting to main thread");
			new Handler(Looper.getMainLooper()).post(this::die);
			return false;
		}
		Log.i(TAG, "die: Called from " + Thread.currentThread().getName());
		List<Activity> activities = BriaGraph.INSTANCE.getLivingActivitiesTracker().getLivingActivities();
		int finishedActivitiesCount = 0;
		for (final Activity activity : activities) {
			// Null or destroyed entries are not counted; in debug mode they throw instead.
			if (activity == null || activity.isDestroyed()) {
				if (ClientConfig.get().isDebugMode()) {
					throw new IllegalStateException("How is this activity alive in this list?");
				}
				Log.e(TAG, "die: Activity is not living in 'living activities' - " + activity);
				continue;
			}
			activity.finish();
			finishedActivitiesCount++;
		}
		// The observer re-runs die once the tracker's list becomes empty.
		if (finishedActivitiesCount > 0) {
			Log.i(TAG, "die: Finished some Activities, waiting for onDestroy() event");
			return false;
		}
		Log.i(TAG, "die: No activities to finish, proceeding with shut down");
		// A different component id from the one die checks; its state tracks the service.
		final int C_AUTO = 4194320;
		final int S_SERVICE_DESTROYED = 6;
		long lastState = ComponentLifecycle.INSTANCE.getLastState(C_AUTO);
		// A state of 0 is treated like a destroyed service, so no shutdown command is sent.
		if (lastState == 0 || lastState >= S_SERVICE_DESTROYED) {
			Log.i(TAG, "die: Service is dead, proceeding with shutdown");
			return true;
		}
		// Ask the service to shut down and resume once it reports being destroyed.
		Log.i(TAG, "die: Service is alive, killing service...");
		startService(new Intent("COMMAND_SHUT_DOWN", null, this,
				ModuleClassFinder.instance.getServiceClass()));
		// Dropping any earlier subscription keeps repeated passes from stacking several listeners.
		dispose(mServiceLifecycleDisposable);
		mServiceLifecycleDisposable = ComponentLifecycle.INSTANCE.track(C_AUTO)
				.filter(event -> event.getState() == S_SERVICE_DESTROYED)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(event -> {
					Log.i(TAG, "die: Service is now destroyed");
					dispose(mServiceLifecycleDisposable);
					die();
				});
		return false;
	}

	/**
	 * Tolerates null and already-disposed values, so callers need no checks.
	 */
	private void dispose(@Nullable Disposable disposable) {
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}
}
