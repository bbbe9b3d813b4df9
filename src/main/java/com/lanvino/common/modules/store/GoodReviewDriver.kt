package com.lanvino.common.modules.store

import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

class GoodReviewDriver(private val settings: ISettings<ESetting>,
					   private val appVersion: String,
					   private val callQualityObservable: Observable<GoodCallQualityProvenObservable.CallQuality>,
					   private val isDebugMode: Boolean,
					   private val appBaseLicenseType: EBaseLicenseType)
{
	enum class UserAction
	{
		NotEnjoying,
		Rated,
		DoesNotWantToRate,
		WantsToBeReminded
	}

	private val LOG_TAG = "GoodReviewDriver"
	/**
	 * Number of consecutive Proven calls needed before the rating dialog is requested.
	 */
	private val GOOD_CALLS_THRESHOLD = 5
	/**
	 * Hot subject: an emission with no subscriber at that moment is lost, while the counter is
	 * already reset.
	 */
	private val mPublishSubject = PublishSubject.create<Any>()
	private var disposable: Disposable? = null

	fun initialize()
	{
		val isAppRatingEnabledViaSettings = settings.getBool(ESetting.FeatureApplicationRaterPrompt)
		// Subscribes only for debug builds or the eAndroidMarket license, and only when the rater
		// prompt setting is on.
		if ((isDebugMode || appBaseLicenseType == EBaseLicenseType.eAndroidMarket) && isAppRatingEnabledViaSettings)
		{
			disposable = callQualityObservable.subscribe(
				{ handleCallQualityEmission(it) },
				{ e -> CrashInDebug.with(LOG_TAG, e) })
		}
		else
		{
			Log.d(LOG_TAG, "Not a play store build or feature disabled, no need to subscribe.")
		}
	}

	fun shutdown()
	{
		// Safe to call without initialize, since disposable stays null then.
		disposable?.dispose()
	}

	private fun getCurrentNumberOfQualityProvenCalls(): Int
	{
		return settings.getInt(ESetting.AppRatingCallCounter)
	}

	private fun setCurrentNumberOfQualityProvenCalls(value: Int)
	{
		settings.set(ESetting.AppRatingCallCounter, value)
	}

	private fun handleCallQualityEmission(callQuality: GoodCallQualityProvenObservable.CallQuality)
	{
		Log.d(LOG_TAG, "Call quality is $callQuality")

		// Once this version is rated, emissions are ignored and the counter stays as stored.
		if (wasAppRatedByUser())
		{
			Log.d(LOG_TAG, "Current version of the application is already rated.")
			return
		}

		Log.d(LOG_TAG, "Current number of quality proven calls is: ${getCurrentNumberOfQualityProvenCalls()}")

		if (callQuality != GoodCallQualityProvenObservable.CallQuality.Proven)
		{
			//We want 5 consecutive quality-proven calls
			setCurrentNumberOfQualityProvenCalls(0)
		}
		else
		{
			setCurrentNumberOfQualityProvenCalls(getCurrentNumberOfQualityProvenCalls() + 1)
		}

		// Example: after four Proven calls the counter is 4; a fifth Proven makes it 5, resets it
		// to 0 and emits. Any other quality in between resets it to 0.
		if (getCurrentNumberOfQualityProvenCalls() >= GOOD_CALLS_THRESHOLD)
		{
			setCurrentNumberOfQualityProvenCalls(0)
			mPublishSubject.onNext(Any()) //Emit dummy object
		}
	}

	/**
	 * @return true if the current application version was already rated
	 */
	fun wasAppRatedByUser(): Boolean
	{
		val versionThatWasRated = settings.getStr(ESetting.AppVersionRated)

		// Rating is tied to the exact version string, so a new appVersion is asked again.
		return appVersion == versionThatWasRated
	}

	/**
	 * Marks [appVersion] as rated; note this should match the version that user
	 * have seen in the dialog.
	 */
	private fun markAsRated()
	{
		settings.set(ESetting.AppVersionRated, appVersion)
	}

	/**
	 * When any event is emitted, Activity should
	 * show dialog asking user to rate the application. See [UserAction].
	 */
	fun getShowAppRatingDialogObservable(): Observable<Any>
	{
		return mPublishSubject
	}

	fun handleUserAction(userAction: UserAction)
	{
		Log.d(LOG_TAG, "User action: $userAction")

		when (userAction)
		{
			// mark as rated to never ask again
			UserAction.Rated ->
			{
				markAsRated()
				Log.i(LOG_TAG, "User decided to rate this application (version $appVersion)")
			}

			// mark as rated to never ask again
			UserAction.DoesNotWantToRate -> markAsRated()

			// do nothing
			UserAction.WantsToBeReminded ->
			{ }

			// mark as rated so that user will not be asked again
			UserAction.NotEnjoying -> markAsRated()
		}
	}
}
