/*
 * Builds the quick-start menu as a cached list of IconizedListItems: branded custom items come
 * first, followed by built-in EQuickStartItem entries. The built-in entries are chosen from the
 * call state, the primary account's settings, the network type and collaboration availability. The
 * constructor fills the list once through refresh, and since the getters only read the cache,
 * refresh must be called again to reflect later changes. getCallingMode turns the account's Wi-Fi
 * or mobile-data setting into a mode number that gates MeetMe, PushToVoip and CallGrabber.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class QuickStartDataProvider implements ISimpleDataProvider<IconizedListItem>
{
	private static final String TAG = "QuickStartDataProvider";

	/**
	 * Each built-in entry pairs a title string resource with an icon drawable. CallBack and
	 * PrefixCall carry icon id 0, the same value refresh uses for a custom icon name that has no
	 * mapping.
	 */
	public enum EQuickStartItem
	{
		StartCollabConference( R.string.tCollab_CreateNewConference,
							   R.drawable.quickmenu_startconf ),

		ScheduleCollabConference( R.string.tCollab_ScheduleConference,
								  R.drawable.quickmenu_conference_schedule ),

		CopyConferenceLinkToClipboard( R.string.tCollab_CopyConferenceLinkToClipboard,
									   R.drawable.qickmenu_copylink ),

		VoiceMail( R.string.tVoiceMail,
				   R.drawable.btn_dialpad_voice_mail ),

		CallGrabber( R.string.tCallGrabberItem,
					 R.drawable.icon_callgrabber ),

		PushToCell( R.string.tPushToCellItem,
					R.drawable.icon_pushcell ),

		PushToVoip( R.string.tPushToVoIPItem,
					R.drawable.icon_callvoip ),

		MeetMe( R.string.tMeetMeConferenceItem,
				R.drawable.ic_meet ),

		PullCall( R.string.tPullCall,
				R.drawable.icon_pushcell ),

		CallBack( R.string.tCallBack,
				0 ),

		PrefixCall( R.string.tPrefixCall,
				0 );


		private int mStringId;
		private int mIconId;

		EQuickStartItem( int stringId, int iconId )
		{
			mStringId = stringId;
			mIconId = iconId;
		}

		public int getStringId()
		{
			return mStringId;
		}

		public int getIconId()
		{
			return mIconId;
		}
	}

	private final QuickStartCustomItemsProvider mQuickStartCustomItemsProvider;

	private List<IconizedListItem> mQuickStartItemList = new ArrayList<>();

	private final NetworkModule mNetworkModule;

	public QuickStartDataProvider( @NonNull Context context )
	{
		mQuickStartCustomItemsProvider = new QuickStartCustomItemsProvider( Controllers.get().settings );

		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

		refresh( context );
	}

	@Override
	public int getItemsCount()
	{
		return mQuickStartItemList != null ? mQuickStartItemList.size() : 0;
	}

	@Override
	public IconizedListItem getItemAt( int position )
	{
		// There is no bounds check, so position must lie in 0 to getItemsCount()-1 or an
		// IndexOutOfBoundsException follows.
		return mQuickStartItemList.get( position );
	}

	@Override
	public void clean()
	{
		mQuickStartItemList.clear();
	}

	public void destroy()
	{
		clean();
	}

	public void refresh( @NonNull Context context )
	{
		// Clearing first makes each refresh rebuild the list rather than append duplicates to it.
		mQuickStartItemList.clear();

        List<CustomQuickStartMenuItem> customItemList = mQuickStartCustomItemsProvider.getCustomQuickStartItems();

        for( CustomQuickStartMenuItem item : customItemList )
        {
            // Icon names the map does not know come back as null and are stored as icon id 0.
            Integer iconId = QuickStartCustomItemIconMap.INSTANCE.mapStringToId( item.icon );

            mQuickStartItemList.add( new IconizedListItem( item, item.displayText, iconId == null ? 0 : iconId, null ) );
        }

        List<EQuickStartItem> itemList = getAvailableQuickStartItems();

        if( itemList.isEmpty() )
        {
            return;
        }

        for( EQuickStartItem item : itemList )
        {
            String title = context.getString( item.getStringId() );

            mQuickStartItemList.add( new IconizedListItem( item, title, item.getIconId(), null ) );
        }
	}

    private List<EQuickStartItem> getAvailableQuickStartItems()
    {
        List<EQuickStartItem> result = new ArrayList<>();

        final int callCount = Controllers.get().phone.getCallCount();
        final boolean isPushedToCell = Controllers.get().phone.isPushedToCell();
        final boolean isVoIPOutgoingCall = Controllers.get().phone.isVoIPOutgoingCallAvailable();

        boolean isCallGrabber = false;
        boolean isMeetMeConf = false;
        int callingMode = -1;
        boolean isGrabCallEnable = false;
        boolean isPushToCell = false;

        final Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();

        // Without a registered primary account, every feature flag stays false and callingMode
        // stays -1. That shuts out MeetMe, PushToVoip, CallGrabber and PushToCell.
        if( primaryAccount != null && primaryAccount.getState() == ERegistrationState.Registered )
        {
            isCallGrabber = primaryAccount.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
            isMeetMeConf = primaryAccount.getBool( EAccountSetting.GenbandAccEnableMeetMeConference );
            isGrabCallEnable = primaryAccount.getBool( EAccountSetting.GenbandAccGrabCallEnabled );
            isPushToCell = primaryAccount.getBool( EAccountSetting.GenbandAccEnablePushToCell );

            callingMode = getCallingMode( primaryAccount );
        }
        else
        {
            Log.w( TAG, "Primary account is null or not registered!" );
        }

        // primaryAccount cannot be null inside this block, because isMeetMeConf only becomes true
        // in the registered-account branch above.
        if( isMeetMeConf && isVoIPOutgoingCall && isMeetMeConfAllowed( callingMode ) )
        {
            result.add( EQuickStartItem.MeetMe );

            Log.d(
                    TAG,
                    "meet-me-conference Uri: " + primaryAccount.getStr( EAccountSetting.GenbandAccMeetMeConferenceSipUri ) );

            // Only whether an access code is set gets logged, never the code itself.
            Log.d(
                    TAG,
                    "meet-me-conference access code set: " + !TextUtils.isEmpty( primaryAccount.getStr( EAccountSetting.GenbandAccMeetMeAccessCode ) ) );
        }

        // With no calls, the menu offers a move back to VoIP when the call is pushed to cell, and
        // CallGrabber otherwise. With one or more calls it offers PushToCell.
        if( callCount == 0 )
        {
            if( isPushedToCell )
            {
                if( isGrabCallEnable && isVoIPOutgoingCall && callingMode > 0 )
                {
                    result.add( EQuickStartItem.PushToVoip );
                }
                else
                {
                    Log.w(
                            TAG,
                            "PushToVoIP is not available. Can not move back to VoIP!" );
                }
            }
            else
            {
                // Mode 2 is treated as off-network, so CallGrabber is offered even without VoIP
                // outgoing calls. For example, with isCallGrabber true and isVoIPOutgoingCall
                // false, mode 2 adds it but mode 1 does not.
                final boolean isOffNetwork = ( callingMode == 2 );

                if( isCallGrabber && ( ( isVoIPOutgoingCall && callingMode > 0 ) || isOffNetwork ) )
                {
                    result.add( EQuickStartItem.CallGrabber );
                }
            }
        }
        else if( callCount >= 1 )
        {
            if( isPushToCell )
                result.add( EQuickStartItem.PushToCell );
        }

        // PullCall needs three things: the phone-level switch, the account's own flag, and a
        // non-empty hand-off number. The null check on the account comes before its getters are
        // called.
        if( Controllers.get().phone.isPullCallEnabled() && primaryAccount != null
                && primaryAccount.getBool(EAccountSetting.PullCallEnabled)
                && !TextUtils.isEmpty( primaryAccount.getStr( EAccountSetting.HandOffNumber ) ) )
        {
            result.add( EQuickStartItem.PullCall );
        }

        if( Controllers.get().phone.isCallbackEnabled() )
            result.add( EQuickStartItem.CallBack );

        if( Controllers.get().phone.isPrefixCallingEnabled() )
            result.add( EQuickStartItem.PrefixCall );

        if( Controllers.get().collaboration.isCollabAvailable() )
        {
            SimpleVccsConference monitoredVccs = Controllers.get().collaboration.getMonitoredConference();

            // Starting a conference is offered when no conference call exists, or when the
            // monitored conference is not hosted by this user. It is left out when a conference
            // exists and the monitored one is null or hosted here.
            if( !Controllers.get().collaboration.hasConferenceCall() )
            {
                result.add( EQuickStartItem.StartCollabConference );
            }
            else if( monitoredVccs != null && !monitoredVccs.isHost() )
            {
                // We are not host of the current conference, so starting one is still offered
                result.add( EQuickStartItem.StartCollabConference );
            }

            result.add( EQuickStartItem.ScheduleCollabConference );

            result.add( EQuickStartItem.CopyConferenceLinkToClipboard );
        }

        // VoiceMail is added unconditionally and last, so the returned list always has at least
        // one item.
        result.add( EQuickStartItem.VoiceMail );

        return result;
    }

    /**
     * On Wi-Fi the mode is 1 unless the account enables a Wi-Fi calling mode, in which case the
     * stored Wi-Fi mode is used. On any other connection the mobile-data mode setting is returned.
     * For example, Wi-Fi with the override off gives 1, and mobile data set to 2 gives 2.
     */
    private int getCallingMode( Account primaryAccount )
    {
        int callingMode;

        if( mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.WIFI )
        {
            callingMode = 1;

            boolean isCallingModeSet = primaryAccount.getBool( EAccountSetting.GenbandAccEnableWifiCM );

            if( isCallingModeSet )
            {
                callingMode = primaryAccount.getInt( EAccountSetting.GenbandAccWifiCallingMode );
            }
        }
        else
        {
            callingMode = primaryAccount.getInt( EAccountSetting.GenbandMobileDataCallingMode );
        }

        return callingMode;
    }

    /**
     * Only positive modes other than 2 pass: -1, 0 and 2 give false, while 1 and 3 give true.
     */
    private boolean isMeetMeConfAllowed( int callingMode )
    {
        return callingMode > 0 && callingMode != 2;
    }
}
