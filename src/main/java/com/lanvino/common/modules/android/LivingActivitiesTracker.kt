/*
 * Tracks every activity that has been created and not yet destroyed by registering application
 * lifecycle callbacks, and hands the list to subscribers of the delegate after each addition or
 * removal. Start and resume events report Foreground to BackgroundOrForegroundObservable, while a
 * stop recomputes the state from the lifecycles of the tracked activities. Nothing is tracked
 * until track is called. After shutDown, create, start and resume events are ignored, but stop and
 * destroy events are still handled, so the list can shrink but not grow.
 */
package com.lanvino.common.modules.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.os.Bundle

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.activities.ActivityLifecycleCallbacksAdapter
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.functions.Consumer

@SuppressLint("RxLeakedSubscription")
class LivingActivitiesTracker(private val application: Application)
{
	internal val TAG = "LivingActivitiesTracker"
	internal val mLivingActivities = mutableListOf<Activity>()
	internal val mObservable = SyncObservableDelegate<Consumer<List<Activity>>>()
	internal var mShuttingDown = false

	/**
	 * Returns the backing list itself rather than a copy, so its contents keep changing with later
	 * create and destroy events.
	 */
	fun getLivingActivities(): List<Activity> = mLivingActivities
	fun shutDown() { mShuttingDown = true }

	fun track()
	{
		application.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter()
		{
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
			{
				Log.d(TAG, "On activity created: $activity")

				// Don't modify anything if shutting down
				if (mShuttingDown) return

				mLivingActivities.add(activity)
				mObservable.notifyObservers(object : INotificationAction<Consumer<List<Activity>>>
				{
					override fun execute(observer: Consumer<List<Activity>>)
					{
						// Observers get the same backing list object, not a snapshot taken at
						// notification time.
						observer.accept(mLivingActivities)
					}
				})
			}

			override fun onActivityStarted(activity: Activity?)
			{
				super.onActivityStarted(activity)
				Log.d(TAG, "onActivityStarted: $activity")

				// Don't modify anything if shutting down
				if (mShuttingDown) return

				BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
			}

			override fun onActivityResumed(activity: Activity)
			{
				Log.d(TAG, "On activity resumed: $activity")

				// Don't modify anything if shutting down
				if (mShuttingDown) return

				// Only AbstractActivity subclasses are recorded as focused; any resumed activity
				// still reports Foreground.
				if (activity is AbstractActivity) AbstractActivity.setFocusedActivity(activity)
				BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
			}

			override fun onActivityStopped(activity: Activity?)
			{
				Log.d(TAG, "onActivityStopped: $activity")
				recalcBackgroundOrForegroundState()
				super.onActivityStopped(activity)
			}

			override fun onActivityDestroyed(activity: Activity)
			{
				Log.d(TAG, "onActivityDestroyed: $activity")
				// Removal runs even while shutting down, so destroyed activities never linger in
				// the list.
				mLivingActivities.remove(activity)
				mObservable.notifyObservers(object : INotificationAction<Consumer<List<Activity>>>
				                            {
					                            override fun execute(observer: Consumer<List<Activity>>)
					                            {
						                            observer.accept(mLivingActivities)
					                            }
				                            })
			}
		})
	}

	/**
	 * Example: with one tracked activity RESUMED and one CREATED, RESUMED is at least STARTED, so
	 * Foreground is reported; if all are CREATED, or none implements LifecycleOwner, Background is
	 * reported.
	 */
	internal fun recalcBackgroundOrForegroundState()
	{
		val fragmentLifecycles = getLivingActivities()
			.filterIsInstance<LifecycleOwner>()
			.map { it.lifecycle }
		val states = fragmentLifecycles.map { it.currentState }
		val startedStates = states.filter { it.isAtLeast(Lifecycle.State.STARTED) }
		// Repeating the current state is harmless because notify only emits when the state
		// differs.
		if (startedStates.any()) BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Foreground)
		else BackgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
	}

	fun getObservable(): IObservable<Consumer<List<Activity>>> = mObservable
}
