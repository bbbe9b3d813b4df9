/*
 * Builds the list of call modes offered to the user for one call, and places the call in the
 * chosen mode. setConfiguration stores the callee and call flags from a bundle. initCallModeList
 * then fills mCallModeList according to settings and the first account, and the screen's list
 * adapter reads that list through mCallModeDataProvider. call passes the stored values and the
 * chosen mode value to the phone controller, so setConfiguration must come before both
 * initCallModeList and call.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;

import java.util.LinkedList;
import java.util.List;

public class GenbandCallModePresenter extends AbstractPresenter {

    @NonNull
    private List<IconizedListItem> mCallModeList = new LinkedList<>();

    @NonNull
    private ISimpleDataProvider<IconizedListItem> mCallModeDataProvider = new ISimpleDataProvider<IconizedListItem>() {

        @Override
        public int getItemsCount()
        {
            return mCallModeList.size();
        }

        @Override
        public IconizedListItem getItemAt(int position)
        {
            return mCallModeList.get(position);
        }

        @Override
        public void clean()
        {
            mCallModeList.clear();
        }
    };

    @NonNull ISimpleDataProvider<IconizedListItem> getCallModeDataProvider()
    {
        return mCallModeDataProvider;
    }

    void initCallModeList()
    {
        // Clearing first prevents a second call from adding duplicate entries.
        mCallModeList.clear();
        // Entries are added in a fixed order: VoIP, circuit switch, single-stage dialing,
        // click-to-call. Each entry has icon 0. VoIP needs both the global AllowVoipCalls setting
        // and the account flag.
        if(mControllers.settings.getBool(ESetting.AllowVoipCalls) && getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableCMVoIP))
            mCallModeList.add(new IconizedListItem(getString(R.string.tUseVoip), 0));
        // Circuit switch is offered only when friendName consists of digits. friendName comes from
        // setConfiguration, so that call must run first.
        if(TextUtils.isDigitsOnly(friendName) && getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableCMCS))
            mCallModeList.add(new IconizedListItem(getString(R.string.tUseCircuitSwitch), 0));
        if(getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableSingleStageDialing))
            mCallModeList.add(new IconizedListItem(getString(R.string.tUseSingleStageDialing), 0));
        if(getCurrentAccount().getBool(EAccountSetting.GenbandAccEnableClickToCall))
            mCallModeList.add(new IconizedListItem(getString(R.string.tUseClickToCall), 0));
    }

    private boolean offerVideo;
    private boolean forGrab;
    private boolean prefixCall;
    private String friendNickName;
    private String friendName;
    private String friendDisplayName;

    /**
     * Missing keys leave the strings null and the booleans false, because those are the Bundle
     * defaults.
     */
    public void setConfiguration(Bundle bundle){
        friendName = bundle.getString("FRIEND_NAME");
        friendNickName = bundle.getString("FRIEND_NICK_NAME");
        friendDisplayName = bundle.getString("FRIEND_DISPLAY_NAME");
        offerVideo = bundle.getBoolean("OFFER_VIDEO");
        forGrab = bundle.getBoolean("FOR_GRAB");
        prefixCall = bundle.getBoolean("PREFIX_CALL");
    }

    /**
     * The stored values are passed unchanged, and callModeValue is whatever the screen mapped from
     * the clicked entry.
     */
    public void call(int callModeValue){
        mControllers.phone.call7Params(
                friendName,
                friendNickName,
                friendDisplayName,
                offerVideo,
                forGrab,
                prefixCall,
                callModeValue);
    }

    /**
     * Reads the first account in the list, just as getCurrentAccount does, so it needs at least
     * one account.
     */
    String getMobileDn(){
        return mControllers.accounts.getAccounts().get(0).getStr(EAccountSetting.GenbandMobileDn);
    }

    Account getCurrentAccount()
    {
        return mControllers.accounts.getAccounts().get(0);
    }
}
