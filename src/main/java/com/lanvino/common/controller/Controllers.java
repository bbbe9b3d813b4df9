/*
 * Holds one process-wide instance whose public fields expose the events interface of each
 * controller module, all taken from a base controller that create() must supply before the first
 * get(). create() stores the base in a static field and then builds the instance through get(),
 * whose constructor fills every field from that base in init(false). destroy() nulls every field
 * through init(true) and drops the instance but keeps the stored base, so a later get() rebuilds
 * from that same base. isDestroyed() also reports true while the base is missing or not started,
 * even if an instance exists.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.calllog.ICallLogCtrlEvents;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.power.IPowerCtrlActions;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.util.Log;

public final class Controllers {
	
	/**
	 * Volatile so the double-checked read in get() sees a fully constructed instance from another
	 * thread; it is null before the first get() and after destroy().
	 */
	private static volatile Controllers mInstance;
	// Double-checked locking
	private static final Object mInitializerLock = new Object();
	
	private static final String TAG = "Controllers";
	
	/**
	 * Source for every field, read only when init(false) runs, so replacing it after construction
	 * changes no field until the instance is destroyed and rebuilt.
	 */
	private static RCtrlBase<IControllerObserver,IController> mBaseController;
	
	/**
	 * If an instance already exists, get() returns it unchanged, so a second create() only swaps
	 * the stored base and the fields still point at the modules of the first one.
	 */
	public static void create(RCtrlBase<IControllerObserver,IController> baseCtrl) {
		mBaseController = baseCtrl;
		get();
		Log.d(TAG, "Created Controllers");
	}
	
	/**
	 * Fields are nulled before the instance is dropped, so code still holding the old reference
	 * sees nulls instead of module interfaces; the stored base stays in place.
	 */
	public static void destroy() {
		Log.d(TAG, "Destroying Controllers");
		if (mInstance != null) {
			mInstance.init(true);
		}
		mInstance = null;
	}

	public static Controllers get() {
		
		if (mInstance == null) {
			synchronized (mInitializerLock) {
				// The second check inside the lock stops two threads that both saw null from
				// building two instances.
				if (mInstance == null) {
					mInstance = new Controllers();
				}
			}
		}

		return mInstance;
	}

	public static boolean isDestroyed() {
		// Also checks the base's started flag, so this can return true while get() would still
		// hand back a live instance.
		return (mInstance == null || mBaseController == null || !mBaseController.isControllerStarted());
	}
	
	public IController base;
	public ISettingsCtrlActions settings;
	public IAccountsCtrlActions accounts;
	public ILicenseCtrlActions license;
	public IProvisioningCtrlActions provisioning;
	public IBillingCtrlActions billing;
	@Deprecated
	public IGoodController goodDynamics;
	public IImCtrlEvents im;
	public IBuddyCtrlEvents buddy;
	public IBWServiceMgtCtrlActions bwServiceMgt;
	@Deprecated
	public ICallLogCtrlEvents callLog;
	public IPhoneCtrlEvents phone;
	public IPresenceCtrlEvents presence;
	public IVideoCtrlEvents video;
	public IRemoteSyncCtrlActions remoteSync;
	public ICollaborationActions collaboration;
	public IMigrateCtrlActions migrate;
	public ISsmController ssm;
	public IPowerCtrlActions power;
	public IOnboardingActions onboarding;
	
	private Controllers() {
		
		Log.d(TAG, "Constructing Controllers");
		Log.trace("Controllers_Trace");
		
		if(mBaseController == null){
			// Reached when get() runs before create() or after create(null); mInstance then stays
			// null.
			throw new RuntimeException("Controller must be provided in static #create() method of this class before calling #get().");
		} else {
			init(false);
		}
		Log.d(TAG, "Constructed Controllers");
	}
	
	/**
	 * With destroy true every field becomes null and the base controller is not touched, so a
	 * cleared base is fine. With destroy false each module's events are fetched as the interface
	 * this class exposes.
	 */
	private void init(boolean destroy) {
		// Each line calls getEvents() on the base again; if a module accessor returns null, the
		// chained call throws NullPointerException, the later fields stay unset, and during
		// construction no instance is stored.
		base = destroy ? null : mBaseController.getEvents();
		settings = destroy ? null : mBaseController.getEvents().getSettingsCtrl().getEvents();
		accounts = destroy ? null : mBaseController.getEvents().getAccountsCtrl().getEvents();
		license = destroy ? null : mBaseController.getEvents().getLicenseCtrl().getEvents();
		provisioning = destroy ? null : mBaseController.getEvents().getProvisioningCtrl().getEvents();
		billing = destroy ? null : mBaseController.getEvents().getBillingCtrl().getEvents();
		im = destroy ? null : mBaseController.getEvents().getImCtrl().getEvents();
		buddy = destroy ? null : mBaseController.getEvents().getBuddyCtrl().getEvents();
		bwServiceMgt = destroy ? null : mBaseController.getEvents().getBWServiceMgtCtrl().getEvents();
		callLog = destroy ? null : mBaseController.getEvents().getCallLogCtrl().getEvents();
		phone = destroy ? null : mBaseController.getEvents().getPhoneCtrl().getEvents();
		presence = destroy ? null : mBaseController.getEvents().getPresenceCtrl().getEvents();
		video = destroy ? null : mBaseController.getEvents().getVideoCtrl().getEvents();
		remoteSync = destroy ? null : mBaseController.getEvents().getRemoteSyncCtrl().getEvents();
		goodDynamics = destroy ? null : mBaseController.getEvents().getGoodController().getEvents();
		collaboration = destroy ? null : mBaseController.getEvents().getCollaborationCtrl().getEvents();
		migrate = destroy ? null : mBaseController.getEvents().getMigrateCtrl().getEvents();
		ssm = destroy ? null : mBaseController.getEvents().getSsmController().getEvents();
		onboarding = destroy ? null : mBaseController.getEvents().getOnboardingController().getEvents();
		power = destroy ? null : mBaseController.getEvents().getPowerCtrl().getEvents();
	}
	
}
