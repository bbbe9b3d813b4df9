/*
 * Keeps a local cache of a user's BroadWorks service settings, fetched from the configured XSI
 * server, and pushes changes back to it. When provisioning reports a login, the XSI or
 * provisioning credentials are copied into the BroadWorks account and a reload starts. That reload
 * first fetches the list of available services on one thread, then loads each supported service on
 * a second thread and notifies observers. Getters hand out clones of the cached objects. Setters
 * and loaders each start their own thread and report failures as toast coordinated events.
 * onStartCtrl must run first, because every other path reads mController or mSettingsCtrl, which
 * are assigned there.
 */
package com.lanvino.common.controller.bw;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.calllog.ICallLogCtrlEvents;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.Service;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own actions interface (see getEvents) and listens to provisioning and settings
 * changes. The cache fields are written on the worker threads started below and read from
 * whichever thread calls the getters.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions>
            implements IBWServiceMgtCtrlActions, IProvisioningCtrlObserver, ISettingsObserver
{
	private static final String TAG = "BWServiceMgtController";
	
	/**
	 * Length of the window, in milliseconds, during which isEnterpriseCallTimePeriod reports a
	 * recent enterprise call as current.
	 */
	private static long ENTERPRISE_CALL_TIME_PERIOD = 5000;
	
	/**
	 * Service list returned by the server. It is empty until the first successful load, so every
	 * is*Supported check returns false before then. A reload replaces the whole list and never
	 * edits it in place.
	 */
	private List<Service> mAvailableServices = new ArrayList<Service>();
	
	/**
	 * A null cache field means one of four things: the service is unsupported, it has not been
	 * loaded yet, its last load failed, or the user logged out.
	 */
	private CallForwardingAlways mCallForwardingAlways = null;
	private CallForwardingBusy mCallForwardingBusy = null;
	private CallForwardingNoAnswer mCallForwardingNoAnswer = null;
	private DoNotDisturb mDoNotDisturb = null;
	private RemoteOffice mRemoteOffice = null;
	private SimultaneousRingPersonal mSimultaneousRingPersonal = null;
	private BroadWorksAnywhere mBroadWorksAnywhere = null;
	
	/**
	 * Time in milliseconds of the last successful enterprise call. -1 means no call is pending.
	 */
	private long mLastEnterpriseCallTime = -1;
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;

    private NetworkModule mNetworkModule;
	
	public BWServiceMgtController(@NonNull Context ctx)
	{
		super(ctx);
	}

	
	// ==========================================================================
	// REGULAR CONTROLLER METHODS
	// ========================================================================== 
	
	@Override
	public void onStartCtrl(IController ctrl)
	{
		super.onStartCtrl(ctrl);
		mController = ctrl;
	    // Settings access is resolved once here. The reload threads and the credential handling
	    // both depend on it.
	    mSettingsCtrl = ctrl.getSettingsCtrl().getEvents();
        // The provisioning observer is attached only when the BroadWorks feature setting is on.
        // onSettingsChanged can attach or detach it later.
        if (mSettingsCtrl.getBool(ESetting.FeatureBroadWorks)){
			mController.getProvisioningCtrl().getObservable().attachWeakObserver(this);
        }
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}

	// ==========================================================================
	// CONTROLLER API OVERRIDES
	// ==========================================================================
		
	@Override
	public boolean isServiceSupported(final String aService)
	{
		// The match ignores case, so a query for "do not disturb" matches a server entry named "Do
		// Not Disturb". Returns false when the list is empty.
		final String serviceName = aService.toLowerCase();
		for (Service service : mAvailableServices)
		{	
			if (service.getName().toLowerCase().equals(serviceName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isEnhancedCallLogsSupported() {
		// The service name must match the server's name apart from case. Any other wording always
		// yields false.
		return isServiceSupported("Enhanced Call Logs");
	}
	
	@Override
	public boolean isBasicCallLogsSupported() {
		return isServiceSupported("Basic Call Logs");
	}
	
	@Override
	public void reloadAllBroadWorksData() 
	{		
		loadAvailableServices();
	}
	
	private void loadAvailableServices() 
	{
		// Runs on its own thread because the service list comes over the network. The caller
		// returns at once.
		Runnable runnable = () ->
		{
            try
			{ 
			    // Credentials come from the BroadWorks account. The server address comes from the
			    // global settings.
			    Account dbObj = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

				mAvailableServices = BroadWorksConnectionManager.loadAvailableServices(
				        dbObj.getStr(EAccountSetting.BwUserName),
				        dbObj.getStr(EAccountSetting.Domain),
				        dbObj.getStr(EAccountSetting.BwPassword),
				        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
			}
			catch(BroadWorksException e)
			{
				Log.w(TAG, e.getMessage());
				// The list is replaced with an empty one rather than cleared in place, so a
				// thread iterating the earlier list is not disturbed.
				mAvailableServices = new ArrayList<Service>();
			}

            // Runs after success and after failure. On failure the list is empty, so reloadData
            // loads no service but still clears the cache and notifies observers.
            onAvailableServicesLoaded();
		};

        new Thread(runnable, "LoadAvailableServicesThread").start();
	}
    
	private void onAvailableServicesLoaded() 
	{
		// Starts a second thread for the per-service loads, because the supported-service checks
		// need the list that was just replaced.
		reloadData();
		// When the enterprise call log setting is on, a new CallLogEntity is put through the call
		// log API after each service reload.
		if(mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
			ICallLogCtrlEvents callLogCtrl = mController.getCallLogCtrl().getEvents();
			callLogCtrl.getApi().put(new CallLogEntity());
		}
		
		// Contact data is reloaded only in the full BroadWorks mode. The service-settings reload
		// above happens in either mode.
		if(BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled())
		{
		    BriaGraph.INSTANCE.getBroadWorksModule().reloadContactData();
		}
	}
	
	private void reloadData()
	{

	    // Clears the cache on the caller's thread before the worker starts. Getters return null
	    // until each service is fetched again.
	    clearData();
		Runnable runnable = () ->
		{
		    // Each doLoad helper catches its own BroadWorksException and continues. This outer
		    // catch therefore sees only exceptions raised outside those helpers.
		    try
			{	
		        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

				// Services load one after another on this thread. A failure in one service nulls
				// only that cache field and shows a toast, so the remaining services still load.
				if (isBroadWorksAnywhereSupported())
				{
					doLoadBroadWorksAnywhere(BWAccount);
				}
				
				if (isCallForwardingAlwaysSupported())
				{
					doLoadCallForwardingAlways(BWAccount);
				}
				
				if (isCallForwardingBusySupported())
				{
					doLoadCallForwardingBusy(BWAccount);
				}
				
				if (isCallForwardingNoAnswerSupported())
				{	
					doLoadCallForwardingNoAnswer(BWAccount);
				}
				
				if (isDoNotDisturbSupported())
				{	
					doLoadDoNotDisturb(BWAccount);
				}
				
				if (isRemoteOfficeSupported())
				{	
					doLoadRemoteOffice(BWAccount);
				}
				
				if (isSimultaneousRingPersonalSupported())
				{	
					doLoadSimultaneousRingPersonal(BWAccount);
				}
			}
			catch(BroadWorksException e)
			{
				String message = e.getLocalizedMessage();
				// With no data network, the server's error text is replaced by the localized
				// no-network message.
				if(mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.NONE)
					message = getContext().getString(R.string.tNoDataNetworkAvailable);
				showMessage(message);
			}
			
			// Both notifications fire once per reload, after all loads have finished, whatever
			// their outcome.
			fireOnDataChanged();
			fireOnReloadDataFinished();
		};
		
		
        new Thread(runnable, "ReloadAllBroadWorksDataThread").start();
	}

	/**
	 * The service list is left as it is, so the is*Supported checks keep answering from the last
	 * list fetched.
	 */
	private void clearData()
    {
        mCallForwardingAlways = null;
        mCallForwardingBusy = null;
        mCallForwardingNoAnswer = null;
        mDoNotDisturb = null;
        mRemoteOffice = null;
        mSimultaneousRingPersonal = null;
        mBroadWorksAnywhere = null;
    }

    private void showMessage(String aMessage) 
	{
		Log.w(TAG, aMessage);
		
		// Receivers read the message under the "SHOW_TOAST_KEY" key. The same text is also logged
		// as a warning.
		Bundle params = new Bundle(1);
		params.putString("SHOW_TOAST_KEY", aMessage);
		sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, params);
	}

	/**
	 * Blocks on the network, so it must run off the caller's thread. Every doLoad helper follows
	 * this pattern. On failure the field is nulled and a toast is shown. Observers are not
	 * notified here, because the caller does that once its work is done.
	 */
	private void doLoadBroadWorksAnywhere(Account aAccount) 
	{
		try 
		{

			mBroadWorksAnywhere = BroadWorksConnectionManager.loadBroadWorksAnywhere(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mBroadWorksAnywhere = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadCallForwardingAlways(Account aAccount) 
	{
		try 
		{
			mCallForwardingAlways = BroadWorksConnectionManager.loadCallForwardingAlways(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mCallForwardingAlways = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadCallForwardingBusy(Account aAccount) 
	{
		try 
		{
			mCallForwardingBusy = BroadWorksConnectionManager.loadCallForwardingBusy(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
			
		}
		catch (BroadWorksException e) 
		{
			mCallForwardingBusy = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadCallForwardingNoAnswer(Account aAccount) 
	{
		try 
		{
			mCallForwardingNoAnswer = BroadWorksConnectionManager.loadCallForwardingNoAnswer(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mCallForwardingNoAnswer = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadDoNotDisturb(Account aAccount) 
	{
		try 
		{
			mDoNotDisturb = BroadWorksConnectionManager.loadDoNotDisturb(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mDoNotDisturb = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadRemoteOffice(Account aAccount) 
	{
		try 
		{
			mRemoteOffice = BroadWorksConnectionManager.loadRemoteOffice(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mRemoteOffice = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	private void doLoadSimultaneousRingPersonal(Account aAccount) 
	{
		try 
		{
			mSimultaneousRingPersonal = BroadWorksConnectionManager.loadSimultaneousRingPersonal(
			        aAccount.getStr(EAccountSetting.BwUserName),
			        aAccount.getStr(EAccountSetting.Domain),
			        aAccount.getStr(EAccountSetting.BwPassword),
			        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
		}
		catch (BroadWorksException e) 
		{
			mSimultaneousRingPersonal = null;
			showMessage(e.getLocalizedMessage());
		}
	}
	
	
	// ==========================================================================
	// BROADWORKS ANYWHERE
	// =========================================================================
	@Override
	public boolean isBroadWorksAnywhereSupported() 
	{
		return isServiceSupported("BroadWorks Anywhere");
	}
	
	@Override
	public BroadWorksAnywhere getBroadWorksAnywhere() 
	{
		// Returns a clone so that callers can edit the result without touching the cache. Edits
		// reach the cache only through the matching setter.
		return mBroadWorksAnywhere != null ? mBroadWorksAnywhere.clone() : null;
	}
	
	@Override
	public void setBroadWorksAnywhere(BroadWorksAnywhere aBroadWorksAnywhere) throws BroadWorksException 
	{
		// The account is looked up on the calling thread and captured by the worker.
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
		Runnable runnable = () -> {
            try
            {

                BroadWorksConnectionManager.setBroadWorksAnywhere(aBroadWorksAnywhere,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                // The cache is updated only after the server accepts the change, and it then holds
                // the argument object itself. A successful set fires no observer notification.
                mBroadWorksAnywhere = aBroadWorksAnywhere;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                // On failure the cache keeps its previous value. Observers are told to re-read it
                // so that a view showing the rejected edit can revert.
                fireOnDataChanged();
            }
        };

        // Returns before the request completes. Server errors reach the user as a toast rather
        // than reaching the caller as an exception.
        new Thread(runnable, "SetBroadWorksAnywhereThread").start();
	}
	@Override
    public void loadBroadWorksAnywhere() throws BroadWorksException 
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            // Observers are notified after every load attempt, including failed ones, in which
            // case the getter returns null.
            doLoadBroadWorksAnywhere(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadBroadWorksAnywhereThread").start();		
	}
	
	
	@Override
	public void deleteBWBroadWorksAnywhereLocation(final String aIndex) throws BroadWorksException 
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
		Runnable runnable = () -> {
            try
            {

                BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer), aIndex);
                // Starts a further thread to refresh the Anywhere data. The refreshed value and
                // the observer notification arrive after this thread has ended.
                loadBroadWorksAnywhere();
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "DeleteBroadWorksAnywhereLocationThread").start();
		
	}
	
	@Override
	public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aLocation) throws BroadWorksException 
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            try
            {
                BroadWorksConnectionManager
                        .createBroadWorksAnywhereLocation(aLocation,
                                BWAccount.getStr(EAccountSetting.BwUserName),
                                BWAccount.getStr(EAccountSetting.Domain),
                                BWAccount.getStr(EAccountSetting.BwPassword),
                                mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                // The new location becomes visible through the getter only after this refresh
                // completes.
                loadBroadWorksAnywhere();
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "CreateBroadWorksAnywhereLocationThread").start();
	}
	
	// ==========================================================================
	// CALL FORWARDING ALWAYS
	// ========================================================================== 
	
	@Override
	public boolean isCallForwardingAlwaysSupported() 
	{
		// The getter, setter and loader for Call Forwarding Always below follow the same pattern
		// as BroadWorks Anywhere.
		return isServiceSupported("Call Forwarding Always");
	}
	
	@Override
	public CallForwardingAlways getCallForwardingAlways() 
	{
		return mCallForwardingAlways != null ? mCallForwardingAlways.clone() : null;
	}
	
	@Override
	public void setCallForwardingAlways(CallForwardingAlways aCallForwardingAlways) throws BroadWorksException
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

        Runnable runnable = () -> {
            try
            {
                BroadWorksConnectionManager.setCallForwardingAlways(aCallForwardingAlways,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                // The cache is replaced only on success. On failure the previous value stays and
                // observers are notified.
                mCallForwardingAlways = aCallForwardingAlways;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetCallForwardingAlwaysThread").start();
	}
	
	@Override
    public void loadCallForwardingAlways() throws BroadWorksException 
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadCallForwardingAlways(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadCallForwardingAlwaysThread").start();
		
	}
	
	// ==========================================================================
	// CALL FORWARDING BUSY
	// ========================================================================== 
	
	@Override
	public boolean isCallForwardingBusySupported() 
	{
		// Call Forwarding Busy uses the same load, set and clone pattern.
		return isServiceSupported("Call Forwarding Busy");
	}
	
	@Override
	public CallForwardingBusy getCallForwardingBusy() 
	{
		return mCallForwardingBusy != null ? mCallForwardingBusy.clone() : null;
	}
	
	@Override
	public void setCallForwardingBusy(CallForwardingBusy aCallForwardingBusy) throws BroadWorksException
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            try
            {

                BroadWorksConnectionManager.setCallForwardingBusy(aCallForwardingBusy,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                mCallForwardingBusy = aCallForwardingBusy;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetCallForwardingBusyThread").start();
	}
	
	@Override
    public void loadCallForwardingBusy() throws BroadWorksException
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadCallForwardingBusy(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadCallForwardingBusyThread").start();
		
	}
	
	
	// ==========================================================================
	// CALL FORWARDING NO ANSWER
	// ========================================================================== 
	
	@Override
	public boolean isCallForwardingNoAnswerSupported() 
	{
		// Call Forwarding No Answer uses the same load, set and clone pattern.
		return isServiceSupported("Call Forwarding No Answer");
	}
	
	@Override
	public CallForwardingNoAnswer getCallForwardingNoAnswer()
	{
		return mCallForwardingNoAnswer != null ? mCallForwardingNoAnswer.clone() : null;
	}
	
	@Override
	public void setCallForwardingNoAnswer(CallForwardingNoAnswer aCallForwardingNoAnswer) throws BroadWorksException
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            try
            {

                BroadWorksConnectionManager.setCallForwardingNoAnswer(aCallForwardingNoAnswer,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));

                mCallForwardingNoAnswer = aCallForwardingNoAnswer;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetCallForwardingNoAnswerThread").start();
	}
	
	@Override
    public void loadCallForwardingNoAnswer() throws BroadWorksException
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadCallForwardingNoAnswer(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadCallForwardingNoAnswerThread").start();
		
	}
	

	
	// ==========================================================================
	// DO NOT DISTURB
	// ========================================================================== 
	
	@Override
	public boolean isDoNotDisturbSupported() 
	{
		// Do Not Disturb uses the same load, set and clone pattern.
		return isServiceSupported("Do Not Disturb");
	}
	
	@Override
	public DoNotDisturb getDoNotDisturb() 
	{
		return mDoNotDisturb != null ? mDoNotDisturb.clone() : null;
	}
	
	@Override
	public void setDoNotDisturb(DoNotDisturb aDoNotDisturb) throws BroadWorksException
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();

        Runnable runnable = () -> {
            try
            {
                BroadWorksConnectionManager.setDoNotDisturb(aDoNotDisturb,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                mDoNotDisturb = aDoNotDisturb;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetDoNotDisturbThread").start();
	}
	
	@Override
    public void loadDoNotDisturb() throws BroadWorksException
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadDoNotDisturb(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadDoNotDisturbThread").start();
		
	}
	
	// ==========================================================================
	// REMOTE OFFICE
	// ========================================================================== 
	
	@Override
	public boolean isRemoteOfficeSupported() 
	{
		// Remote Office uses the same load, set and clone pattern.
		return isServiceSupported("Remote Office");
	}
	
	@Override
	public RemoteOffice getRemoteOffice() 
	{
		return mRemoteOffice != null ? mRemoteOffice.clone() : null;
	}
	
	@Override
	public void setRemoteOffice(RemoteOffice aRemoteOffice) throws BroadWorksException
	{
		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {

            try
            {
                BroadWorksConnectionManager.setRemoteOffice(aRemoteOffice,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                mRemoteOffice = aRemoteOffice;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetRemoteOfficeThread").start();
	}
	
	@Override
    public void loadRemoteOffice() throws BroadWorksException
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadRemoteOffice(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadRemoteOfficeThread").start();
	}
	
	
	// ==========================================================================
	// SIMULTANEOUS RING PERSONAL
	// ========================================================================== 
	
	@Override
	public boolean isSimultaneousRingPersonalSupported() 
	{
		// Simultaneous Ring Personal uses the same load, set and clone pattern.
		return isServiceSupported("Simultaneous Ring Personal");
	}
	
	@Override
	public SimultaneousRingPersonal getSimultaneousRingPersonal() 
	{
		return mSimultaneousRingPersonal != null ? mSimultaneousRingPersonal.clone() : null;
	}
	
	@Override
	public void setSimultaneousRingPersonal(SimultaneousRingPersonal aSimultaneousRingPersonal) throws BroadWorksException
	{

		Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
		Runnable runnable = () -> {
            try
            {

                BroadWorksConnectionManager.setSimultaneousRingPersonal(aSimultaneousRingPersonal,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));

                mSimultaneousRingPersonal = aSimultaneousRingPersonal;
            }
            catch (BroadWorksException e)
            {
                showMessage(e.getLocalizedMessage());
                fireOnDataChanged();
            }
        };

        new Thread(runnable, "SetSimultaneousRingPersonalThread").start();
	}
	
	@Override
    public void loadSimultaneousRingPersonal() throws BroadWorksException
	{
        Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            doLoadSimultaneousRingPersonal(BWAccount);
            fireOnDataChanged();
        };

        new Thread(runnable, "LoadSimultaneousRingPersonalThread").start();
	}
	
	
	// ==========================================================================
	// ENTERPRISE CALL
	// ========================================================================== 
	
	@Override
	public void callEnterpriseNumber(final String aUrl) throws BroadWorksException
	{
		final Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
        Runnable runnable = () -> {
            try
            {

                // The server is asked to place the call to the given address using the account's
                // BroadWorks credentials.
                BroadWorksConnectionManager.callEnterpriseNumber(
                        aUrl,
                        BWAccount.getStr(EAccountSetting.BwUserName),
                        BWAccount.getStr(EAccountSetting.Domain),
                        BWAccount.getStr(EAccountSetting.BwPassword),
                        mSettingsCtrl.getStr(ESetting.BroadWorksXsiServer));
                // The timestamp is recorded only once the request succeeds, which opens the window
                // checked by isEnterpriseCallTimePeriod.
                mLastEnterpriseCallTime = System.currentTimeMillis();
            }
            catch (BroadWorksException e)
            {
                // A failed request clears any earlier timestamp, so a prior successful call no
                // longer counts.
                mLastEnterpriseCallTime = -1;
                showMessage(e.getLocalizedMessage());
            }
        };


        new Thread(runnable, "CallEnterpriseNumberThread").start();
	}
	
	@Override
	public boolean isEnterpriseCallTimePeriod()
	{
        // Reads the timestamp and resets it, so each successful call can answer true at most once.
        // For example, a call recorded at 10000 and checked at 13000 gives 3000 < 5000, which is
        // true. A second check then finds -1 and returns false. A first check at 16000 gives 6000,
        // which is false.
        final long tmpLastEnterpriseCallTime = mLastEnterpriseCallTime;
        mLastEnterpriseCallTime = -1;

		if(tmpLastEnterpriseCallTime < 0)
			return false;

		final long passedTime = System.currentTimeMillis() - tmpLastEnterpriseCallTime;

		return passedTime < ENTERPRISE_CALL_TIME_PERIOD;
	}
	
	// ==========================================================================
	// OBSERVABLE NOTIFICATION METHODS
	// ========================================================================== 
	
	private void fireOnDataChanged() 
	{
		// Each attached observer receives onDataChanged through the base class.
		notifyObserver((obs) -> obs.onDataChanged());
	}
	
	private void fireOnReloadDataFinished() 
	{
		notifyObserver((obs) -> obs.onReloadDataFinished());
	}


	@Override
	public void onProvisioningStateChanged() 
	{
		
		// Only the LoggedIn and LoggedOut states are acted on. Every other provisioning state
		// leaves the cache as it is.
		if( getController().getProvisioningCtrl().getEvents().getLoginState() ==
			EProvisioningState.LoggedIn )
		{

    		// Non-empty XSI credentials take precedence. An empty value falls back to the matching
    		// provisioning credential.
    		String username = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
    		String password = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
    		
    		if( TextUtils.isEmpty( username ) )
    		{
    			username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    		}
    		if( TextUtils.isEmpty( password ) )
    		{
    			password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
    		}
    		
    		// Only null stops the update. If both the XSI and provisioning values are empty
    		// strings, the empty string is stored and the reload still runs.
    		if( username == null || password == null )
    		{
    			return;
    		}

            try {
                Account BWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
                
                // Both credentials are set in one transaction and applied through the accounts
                // controller. This happens before the reload, so the reload's server requests use
                // the new values.
                AccountData.Transaction t = BWAccount.getData().getTransaction();
                t.set(EAccountSetting.BwUserName, username);
                t.set(EAccountSetting.BwPassword, password);
                mController.getAccountsCtrl().getEvents().updateAccount(BWAccount, t);
                
                reloadAllBroadWorksData();
            }
            catch (BroadWorksException e)
            {
                Log.i(TAG, e.getMessage());
            }
		} 
		else if(
				getController().getProvisioningCtrl().getEvents().getLoginState()
				== EProvisioningState.LoggedOut )
		{
			// Logging out drops the cached service objects but keeps the service list. The
			// supported checks stay as they were until the next reload.
			clearData();
		}
	}
	
	
	@Override
	public void onProvisioningError(ProvisioningError e) {}


	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		// The controller serves as its own actions implementation.
		return this;
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
		// Reacts only when BroadWorksEnabled is among the changed settings. It decides using the
		// module's full-enabled check, not the feature setting read in onStartCtrl.
		if (settings.contains(ESetting.BroadWorksEnabled))
        {
			if (BriaGraph.INSTANCE.getBroadWorksModule().isBroadworksFullEnabled())
            {
				// Attaching again after a logout lets the next LoggedIn state copy the credentials
				// and reload the data.
				mController.getProvisioningCtrl().getObservable().attachWeakObserver(this);
            }
			else
            {
				// Once detached, provisioning logins and logouts no longer reload or clear the
				// cache.
				mController.getProvisioningCtrl().getObservable().detachObserver(this);
            }
		}
	}
}
