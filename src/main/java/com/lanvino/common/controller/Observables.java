/*
 * Holds one process-wide instance whose public fields expose the observable of the base controller
 * and of each controller module. create() stores the base and builds the instance through get();
 * the constructor requires that base and fills every field in init(false). destroy() clears the
 * stored base first, then nulls every field and drops the instance, so any get() after it throws
 * until create() is called again. This class keeps its own base reference, separate from the one
 * Controllers holds, so each must be created on its own.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.calllog.ICallLogCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;

public final class Observables {
	
	/**
	 * Volatile for the double-checked read in get(); null before the first get() and after
	 * destroy().
	 */
	private static volatile Observables mInstance;
	// Double-checked locking
	private static final Object mInitializerLock = new Object();
	
	private static final String TAG = "Observables";
	
	/**
	 * Read only by init(false); set by create() and cleared by destroy().
	 */
	private static RCtrlBase<IControllerObserver,IController> mBaseController;
	
	/**
	 * With an instance already present, get() returns it as is, so this only replaces the stored
	 * base and leaves the fields bound to the earlier one.
	 */
	public static void create(RCtrlBase<IControllerObserver,IController> baseCtrl) {
		mBaseController = baseCtrl;
		get();
		Log.d(TAG, "Created Observables");
	}
	
	public static void destroy() {
		Log.d(TAG, "Destroying Observables");
		// Clearing the base before init(true) works because that branch never reads it; calling
		// init(false) at this point would throw NullPointerException.
		mBaseController = null;
		if (mInstance != null) {
			mInstance.init(true);
		}
		mInstance = null;
	}

	public static Observables get() {
		
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				// Rechecked under the lock so two threads that both saw null build only one
				// instance.
				if (mInstance == null) {
					mInstance = new Observables();
				}
			}
		}

		return mInstance;
	}

	public static boolean isDestroyed() {
		// Unlike Controllers.isDestroyed(), this checks only the instance, not whether the base
		// controller is present or started.
		return mInstance == null;
	}
	
	public IObservable<IControllerObserver> controller;
	public IObservable<ISettingsCtrlObserver> settings;
	public IObservable<IAccountsCtrlObserver> accounts;
	public IObservable<ILicenseCtrlObserver> license;
	public IObservable<IProvisioningCtrlObserver> provisioning;
	public IObservable<IBillingCtrlObserver> billing;
	public IObservable<IGoodControllerObserver> goodDynamics;
	public IObservable<IImCtrlObserver> im;
	public IObservable<IBuddyCtrlObserver> buddy;
	public IObservable<IBWServiceMgtCtrlObserver> bwServiceMgt;
	public IObservable<ICallLogCtrlObserver> callLog;
	public IObservable<IPhoneCtrlObserver> phone;
	public IObservable<IPresenceCtrlObserver> presence;
	public IObservable<IVideoCtrlObserver> video;
	public IObservable<IRemoteSyncCtrlObserver> remoteSync;
	public IObservable<ICollaborationObserver> collaboration;
	public IObservable<IMigrateCtrlObserver> migrate;
	public IObservable<ISsmControllerObserver> ssm;
	public IObservable<IPowerCtrlObserver> power;
	public IObservable<IOnboardingObserver> onboarding;
	
	private Observables() {
		
		Log.d(TAG, "Constructing Observables");
		
		if(mBaseController == null){
			// Reached by get() before create(), after destroy() without a new create(), or after
			// create(null); no instance is stored.
			throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
		} else {
			init(false);
		}
		Log.d(TAG, "Constructed Observables");
		
	}
	
	private void init(boolean destroy) {
		// controller comes from the base's own observable, while every other field comes from a
		// module fetched through getEvents(); a null module makes the chained call throw
		// NullPointerException and leaves the later fields unset.
		controller = destroy ? null : mBaseController.getObservable();
		settings = destroy ? null : mBaseController.getEvents().getSettingsCtrl().getObservable();
		accounts = destroy ? null : mBaseController.getEvents().getAccountsCtrl().getObservable();
		license = destroy ? null : mBaseController.getEvents().getLicenseCtrl().getObservable();
		provisioning = destroy ? null : mBaseController.getEvents().getProvisioningCtrl().getObservable();
		billing = destroy ? null : mBaseController.getEvents().getBillingCtrl().getObservable();
		im = destroy ? null : mBaseController.getEvents().getImCtrl().getObservable();
		buddy = destroy ? null : mBaseController.getEvents().getBuddyCtrl().getObservable();
		bwServiceMgt = destroy ? null : mBaseController.getEvents().getBWServiceMgtCtrl().getObservable();
		callLog = destroy ? null : mBaseController.getEvents().getCallLogCtrl().getObservable();
		phone = destroy ? null : mBaseController.getEvents().getPhoneCtrl().getObservable();
		presence = destroy ? null : mBaseController.getEvents().getPresenceCtrl().getObservable();
		video = destroy ? null : mBaseController.getEvents().getVideoCtrl().getObservable();
		remoteSync = destroy ? null : mBaseController.getEvents().getRemoteSyncCtrl().getObservable();
		goodDynamics = destroy ? null : mBaseController.getEvents().getGoodController().getObservable();
		collaboration = destroy ? null : mBaseController.getEvents().getCollaborationCtrl().getObservable();
		migrate = destroy ? null : mBaseController.getEvents().getMigrateCtrl().getObservable();
		ssm = destroy ? null : mBaseController.getEvents().getSsmController().getObservable();
		onboarding = destroy ? null : mBaseController.getEvents().getOnboardingController().getObservable();
		power = destroy ? null : mBaseController.getEvents().getPowerCtrl().getObservable();
	}
	
}
