package com.lanvino.common.modules.android

import android.annotation.SuppressLint

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

@SuppressLint("RxLeakedSubscription")
object BackgroundOrForegroundObservable
{
	private const val TAG = "BackgroundOrForegroundObservable"
	// Starts as Background, so the first Foreground report is always treated as a change and
	// emitted.
	private var mCurrentState = BackgroundOrForegroundState.Background
	private val mObservable = PublishSubject.create<BackgroundOrForegroundState>()

	/**
	 * Notify subscribers about given App state, but only if the state is changed.
	 */
	fun notify(currentState: BackgroundOrForegroundState)
	{
		Log.i(TAG, "App is in: $mCurrentState, new state: $currentState")
		if (mCurrentState != currentState)
		{
			mObservable.onNext(currentState)
			mCurrentState = currentState
		}
	}

	/**
	 * @returns stream of notifications sent with [notify] method.
	 */
	fun getObservable(): Observable<BackgroundOrForegroundState> = mObservable
		.debounce(1, TimeUnit.SECONDS)
		.distinctUntilChanged()

	fun getCurrentState(): BackgroundOrForegroundState = mCurrentState
}
