package com.lanvino.common.modules.android

import android.app.Application
import android.content.Intent

import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Ties the controllers to Android: once the Controller is built, the service that keeps the process
 * (and with it the controllers) alive is started; [destroy] stops it.
 */
class AndroidIntegrationComponents(private val application: Application, controllerObservable: Observable<*>)
{
	private val mControllerDisposable: Disposable = controllerObservable.firstElement().subscribe({
		Log.d(TAG, "Controller ready, starting ${ModuleClassFinder.instance.serviceClass.simpleName}")
		application.startService(Intent(application, ModuleClassFinder.instance.serviceClass))
	}, { Log.e(TAG, "Controller observable failed", it) })

	fun destroy()
	{
		mControllerDisposable.dispose()
		application.stopService(Intent(application, ModuleClassFinder.instance.serviceClass))
	}

	private companion object
	{
		const val TAG = "AndroidIntegrationComponents"
	}
}
