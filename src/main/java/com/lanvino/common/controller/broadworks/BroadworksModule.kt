/*
 * Loads and holds the BroadWorks enterprise contact list and sets up the account credentials it
 * needs. If the FeatureBroadWorks setting is on, it waits for a Controller on the main thread to
 * obtain the billing and service-management controllers, and only then observes account state.
 * When the designated BroadWorks SIP account registers, it copies the XSI credentials into that
 * account and asks for a full data reload. reloadContactData fetches the enterprise directory page
 * by page on a worker thread, sorts it, replaces the shared list and notifies observers.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import com.lanvino.common.util.broadworks.`object`.Enterprise

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.Collections

/**
 * Module responsible for all BroadWorks access.
 */
class BroadworksModule(
        val settings: Settings,
        val context: Context,
        observableController: Observable<Controller>,
        private val accounts : IAccounts
) : IAccountsStateObserver, IObservable<IBroadworksObserver> {

    private val TAG = "BroadworksModule"
    private val m_observableAdapter = SyncObservableDelegate<IBroadworksObserver>()
    private lateinit var mBWServiceMgtCtrl: IBWServiceMgtCtrlActions
    private lateinit var mBillingCtrl: IBillingCtrlActions
    @Volatile
    private var mAllData: ArrayList<BWContactDataObject> = ArrayList()
    private var mControllersDisposable: Disposable? = null
    /**
     * Non-null while a reload thread is running, which limits reloads to one at a time; the thread
     * clears it when it finishes.
     */
    private var mRunningReloadContactDataThread: Thread? = null

    private val mAccountsCtrl: IAccounts
        get() = accounts

    fun getServiceMgtCtrl() = mBWServiceMgtCtrl

    /**
     * The current list object is returned, not a copy.
     */
    fun getFullData() = mAllData

    init {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // Without the feature setting there is no subscription, so both lateinit controllers
            // stay unset and reading them throws UninitializedPropertyAccessException.
            mControllersDisposable = observableController
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ controller ->
                        mBillingCtrl = controller.billingCtrl.getEvents()
                        mBWServiceMgtCtrl = controller.bwServiceMgtCtrl.getEvents()
                        // The observer is attached only after both controllers are assigned, so
                        // onStateChanged can use mBWServiceMgtCtrl.
                        mAccountsCtrl.attachStateObserver(this@BroadworksModule)
                    }, { e -> Log.e(TAG, "Failed to load controllers", e) })
        }
    }

    override fun attachWeakObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.detachObserver(observer)
    }

    /**
     * Requires the feature and enabled settings plus one of: free or trial license, auto-buy, or a
     * purchase. Through short-circuiting, mBillingCtrl is consulted only when the license and
     * auto-buy checks fail.
     */
    val isBroadworksFullEnabled: Boolean get() {
        return settings.getBool(ESetting.FeatureBroadWorks)
                && settings.getBool(ESetting.BroadWorksEnabled)
                && (LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eFree
                || LicenseUtil.getAppBaseLicenseType(context) == EBaseLicenseType.eTrial
                || settings.getBool(ESetting.FeatureAutoBuyBW)
                || mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature))
    }

    @Throws(BroadWorksException::class)
    fun getBroadWorksAccount(): Account? {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            var broadWorksAccount: Account? = mAccountsCtrl!!.getAccountByNickname(settings.getStr(ESetting.BroadWorksAccountId))
            if (broadWorksAccount == null) {
                broadWorksAccount = mAccountsCtrl.getPrimaryAccount()
                if (broadWorksAccount == null)
                    throw BroadWorksException("No BroadWorks and no primary account defined.")
                else
                    settings.set(ESetting.BroadWorksAccountId, broadWorksAccount.nickname)
            }
            return broadWorksAccount
        }
        return null
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (account.type == EAccountType.Sip && state == ERegistrationState.Registered) {
            if (settings.getBool(ESetting.FeatureBroadWorks)) {
                try {
                    val broadWorksAccount: Account? = getBroadWorksAccount()
                    // getBroadWorksAccount returns null only when the feature is off, which was
                    // checked just above, so the !! holds here.
                    if (account.id == broadWorksAccount!!.id) {
                        var bwUserName: String? = settings.getStr(ESetting.BroadWorksXsiUsername)
                        var bwPassword: String? = settings.getStr(ESetting.BroadWorksXsiPassword)
                        // Each credential falls back to its provisioning value on its own, so the
                        // XSI username can be paired with the provisioning password.
                        if (TextUtils.isEmpty(bwUserName)) {
                            bwUserName = settings.getStr(ESetting.ProvisioningUsername)
                        }
                        if (TextUtils.isEmpty(bwPassword)) {
                            bwPassword = settings.getStr(ESetting.ProvisioningPassword)
                        }

                        if (bwUserName != null && bwPassword != null) {
                            var transactionData: AccountData = broadWorksAccount.data
                            // The credentials are written through an account transaction before
                            // the reload is requested.
                            var accountTransaction = transactionData.getTransaction()
                            accountTransaction.set(EAccountSetting.BwUserName, bwUserName)
                            accountTransaction.set(EAccountSetting.BwPassword, bwPassword)
                            mAccountsCtrl.updateAccount(broadWorksAccount, accountTransaction)
                            mBWServiceMgtCtrl.reloadAllBroadWorksData()
                        }
                    }
                } catch (e: BroadWorksException) {
                    // A failure to resolve the account is logged and the registration event is
                    // otherwise ignored.
                    Log.i(TAG, e.message)
                }
            }
        }
    }

    override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
    ) {
    }


    fun getBWContactItem(position: Int): BWContactDataObject {
        // The position indexes the sorted list last published; an out-of-range position throws.
        return  mAllData[position]
    }

    fun reloadContactData() {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            if (mRunningReloadContactDataThread != null) {
                Log.d(TAG,"reloadContactData: in progress, return")
                return
            }
            try {
                // The account is resolved on the calling thread. If this throws, the catch below
                // logs it and no thread is started.
                val broadWorksAccount = getBroadWorksAccount()!!
                mRunningReloadContactDataThread = Thread({
                    val bwContactDataObjects: MutableList<BWContactDataObject> = ArrayList()
                    val startIndex = 1
                    var nextIndex = startIndex
                    // This placeholder only lets the loop start; the first page replaces it with
                    // the server's total.
                    var totalAvailableRecordsCount = 10

                    // Pages are 1-based with 100 records each, e.g. for 250 records: start 1 gives
                    // next 101, then 201, then 201+50=251 > 250 ends the loop.
                    while (nextIndex <= totalAvailableRecordsCount) {
                        try {
                            Log.d(TAG, "reloadContactData: start load page i=$nextIndex")
                            // update BW enterprise contacts
                            val enterprise: Enterprise = BroadWorksConnectionManager.loadEnterprise(
                                    broadWorksAccount.getStr(EAccountSetting.BwUserName),
                                    broadWorksAccount.getStr(EAccountSetting.Domain),
                                    broadWorksAccount.getStr(EAccountSetting.BwPassword),
                                    Settings.get(context)!!.getStr(ESetting.BroadWorksXsiServer),
                                    nextIndex,
                                    100
                            )
                            Log.d(TAG, "reloadContactData: page i=${enterprise.startIndex}, n=${enterprise.numberOfRecords} of ${enterprise.totalAvailableRecords} records was successfully loaded" )
                            nextIndex = enterprise.startIndex + enterprise.numberOfRecords
                            // If a page returns zero records, paging ends after that page.
                            totalAvailableRecordsCount = enterprise.totalAvailableRecords

                            bwContactDataObjects?.addAll(BroadWorksObjectConversion.toDataObjects(enterprise))
                            // Without this stop, an empty page would leave nextIndex unchanged and
                            // the same page would be requested forever.
                            if (enterprise.numberOfRecords <= 0) break
                        } catch (e: BroadWorksException) {
                            e.printStackTrace()
                            // A failure on any page stops paging, and the pages already loaded are
                            // still published; a failed first page publishes an empty list.
                            break
                        }
                    }

                    //sort
                    Collections.sort(bwContactDataObjects)
                    // A new list replaces the shared one whole, so readers never see a partly
                    // filled list.
                    mAllData = ArrayList(bwContactDataObjects)
                    Log.d(TAG, "reloadContactData: complete")
                    // Observers are told after mAllData has been replaced, so they read the new
                    // list.
                    fireOnBWContactListUpdated()
                    // The guard is cleared last, so reload requests made while observers are being
                    // notified are still rejected.
                    mRunningReloadContactDataThread = null
                },"ReloadContactDataThread")
                mRunningReloadContactDataThread?.start()
            } catch (e: BroadWorksException) {
                Log.w(TAG, e.message)
            }
        }
    }

    private  fun fireOnBWContactListUpdated() {
        notifyObserver(ContactListUpdatedNotification)
    }

    /**
     * A stateless singleton is reused for every update notification.
     */
    private object ContactListUpdatedNotification : INotificationAction<IBroadworksObserver> {
        override fun execute(receiver: IBroadworksObserver) {
            receiver.onBWContactListUpdated()
        }
    }

    private fun notifyObserver(notification: INotificationAction<IBroadworksObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }
}
