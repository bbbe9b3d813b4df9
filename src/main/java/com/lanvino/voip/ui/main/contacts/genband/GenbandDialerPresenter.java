/*
 * Dialer presenter that reports voicemail status from the primary account's calling-mode setting
 * for the current network type. It also stores each non-empty dialed number in the phone
 * controller and offers it as the last-called number, and it replaces the base unknown-error
 * handling with an empty method.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.voip.ui.main.dialer.DialerPresenter;

public class GenbandDialerPresenter extends DialerPresenter
{
    /**
     * Assigned in onCreate, so getVMStatus must not run before onCreate.
     */
    private NetworkModule mNetworkModule;


    @Override
    public void onCreate()
    {
        super.onCreate();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    protected EVMStatus getVMStatus()
    {
        Account primaryAccount = mControllers.accounts.getPrimaryAccount();
        // On WIFI the Wi-Fi calling mode is read; on any other connection the mobile-data mode is
        // read. A value of 0 returns VoiceMail. With no primary account the default 1 is used,
        // which falls through to the base status.
        final boolean onlyOverDataIsOn = (primaryAccount != null ? primaryAccount
                .getInt((mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.WIFI) ?
                        EAccountSetting.GenbandAccWifiCallingMode :
                        EAccountSetting.GenbandMobileDataCallingMode) : 1) == 0;
        if(onlyOverDataIsOn)
            return EVMStatus.VoiceMail;
        return super.getVMStatus();
    }


    @Override
    protected void dial(String number)
    {
        super.dial(number);
        // Empty numbers are not stored, so the previously saved number stays available.
        if(!TextUtils.isEmpty(number))
            mControllers.phone.setSavedDialerNumber(number);
    }

    @Override
    protected String getLastCalled()
    {
        // A stored number takes priority over the base class's last-called value.
        if(!TextUtils.isEmpty(mControllers.phone.getSavedDialerNumber()))
           return mControllers.phone.getSavedDialerNumber();
         return super.getLastCalled();
    }

    /**
     * Has an empty body, so nothing happens when the base class calls it.
     */
    @Override
    protected void fireToUnknowError(){}

}
