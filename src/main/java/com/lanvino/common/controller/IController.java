package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.calllog.ICallLogCtrlEvents;
import com.lanvino.common.controller.calllog.ICallLogCtrlObserver;
import com.lanvino.common.controller.collaboration.ICollaborationActions;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.gooddynamics.IGoodController;
import com.lanvino.common.controller.gooddynamics.IGoodControllerObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.onboarding.IOnboardingActions;
import com.lanvino.common.controller.onboarding.IOnboardingObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.power.IPowerCtrlActions;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.ssm.ISsmController;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;

/**
 * This the master interface that gives access to the individual controller modules and the SIP stack manager.
 */
public interface IController {

	/**
	 * Return the Accounts controller interface
	 * @return An IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> object
	 */
	IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();

	/**
	 * Return the BWServiceMgt controller interface
	 * @return An IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> object
	 */
	IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();

	/**
	 * Return the Billing controller interface
	 * @return An IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> object
	 */
	IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl();

	/**
	 * Return the Buddy controller interface
	 * @return An IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> object
	 */
	IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();

	/**
	 * Return the CallLog controller interface
	 * @return An IRealCtrlBase<ICallLogCtrlObserver, ICallLogCtrlEvents> object
	 */
	IRealCtrlBase<ICallLogCtrlObserver, ICallLogCtrlEvents> getCallLogCtrl();

	/**
	 * Return the Collaboration controller interface
	 * @return An IRealCtrlBase<ICollaborationObserver, ICollaborationActions> object
	 */
	IRealCtrlBase<ICollaborationObserver, ICollaborationActions> getCollaborationCtrl();

	/**
	 * Return the GoodController controller interface
	 * @return An IRealCtrlBase<IGoodControllerObserver, IGoodController> object
	 */
	IRealCtrlBase<IGoodControllerObserver, IGoodController> getGoodController();

	/**
	 * Return the IM controller interface
	 * @return An IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> object
	 */
	IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();

	/**
	 * Return the License controller interface
	 * @return An IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> object
	 */
	IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();

	/**
	 * Return the Migrate controller interface
	 * @return An IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> object
	 */
	IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl();

	/**
	 * Return the Onboarding controller interface
	 * @return An IRealCtrlBase<IOnboardingObserver, IOnboardingActions> object
	 */
	IRealCtrlBase<IOnboardingObserver, IOnboardingActions> getOnboardingController();

	/**
	 * Return the Phone controller interface
	 * @return An IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> object
	 */
	IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();

	/**
	 * Return the PowerCtrl controller interface
	 * @return An IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> object
	 */
	IRealCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> getPowerCtrl();

	/**
	 * Return the Presence controller interface
	 * @return An IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> object
	 */
	IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();

	/**
	 * Return the Provisioning controller interface
	 * @return An IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> object
	 */
	IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();

	/**
	 * Return the RemoteSync controller interface
	 * @return An IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> object
	 */
	IRealCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions> getRemoteSyncCtrl();

	/**
	 * Return the Settings controller interface
	 * @return An IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> object
	 */
	IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();

	/**
	 * Return the SIP stack manager.
	 * @return A SipStackManager instance
	 */
	SipStackManager getSipStackManager();

	/**
	 * Return the Ssm controller interface
	 * @return An IRealCtrlBase<ISsmControllerObserver, ISsmController> object
	 */
	IRealCtrlBase<ISsmControllerObserver, ISsmController> getSsmController();

	/**
	 * Return the Video controller interface
	 * @return An IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> object
	 */
	IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();

	/**
	 * Plays a DTMF tone.
	 * @param dtmf: DTMF code
	 * @param duration: Length of the tone
	 */
	void playDTMF(int dtmf, int duration);

	/**
	 * The implementation of this method will perform any cleanup tasks. This should be called at shutdown.
	 */
	void shutDown();

	/**
	 * This method can be used to switch to a different storage location, such as to and from a Good device storage location.
	 * @param useGoodDeviceStorage True to switch to the good device storage, False to switch back.
	 */
	void switchStorage(boolean useGoodDeviceStorage);

	/**
	 * Return the DTMF code for a given value
	 * @param value A DTMF value
	 * @return The DTMF code
	 */
	int getDtmfCode(int value);

}
