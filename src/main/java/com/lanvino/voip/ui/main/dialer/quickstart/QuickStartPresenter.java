/*
 * Turns a tap on a quick start row into an action and reports how it went as a presenter event.
 * onCreate builds the data provider and attaches the collaboration observer, and onDestroy
 * releases both, so choose only works between them. choose maps the row to a built-in action and
 * calls the phone or collaboration controller; every outcome becomes a bundle built by result. The
 * conference link and scheduling actions wait for an invite fetched later, which reaches useInvite
 * through the shared mWaitingForInvite field.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem;
import com.counterpath.sdk.pb.VccsConference;

/**
 * The quick start menu's items and their actions. Each chosen item ends in DONE with the answer the
 * dialer reads (KEY_QUICK_START_RESULT, and on failure KEY_ERROR_TITLE and KEY_ERROR_MESSAGE); the
 * voicemail item in OPEN_VOICEMAIL with a good answer.
 */
public class QuickStartPresenter extends AbstractPresenter {

	private static final String TAG = "QuickStartPresenter";

	public enum Events implements IPresenterEventTypeEnum {
		DONE, OPEN_VOICEMAIL
	}

	private QuickStartDataProvider mDataProvider;
	/** The chosen item that waits for the own conference's invitation (its link), or null. */
	@Nullable
	private IconizedListItem mWaitingForInvite;

	private final CollabObserverAdapter mCollabObserver = new CollabObserverAdapter() {
		@Override
		public void onConferenceInviteFetched(@NonNull VccsConference.OnQueryConferenceInvite data) {
			// The field is cleared before use, so a second invite callback with no new choose in
			// between is ignored.
			IconizedListItem item = mWaitingForInvite;
			mWaitingForInvite = null;
			if (item != null) {
				useInvite(item, data);
			}
		}
	};

	@MainThread
	@Override
	public void onCreate() {
		super.onCreate();
		mDataProvider = new QuickStartDataProvider(getContext());
		mObservables.collaboration.attachWeakObserver(mCollabObserver);
	}

	@MainThread
	@Override
	public void onDestroy() {
		super.onDestroy();
		mObservables.collaboration.detachObserver(mCollabObserver);
		mDataProvider.destroy();
	}

	@NonNull
	public ISimpleDataProvider<IconizedListItem> getDataProvider() {
		return mDataProvider;
	}

	/**
	 * Does the item's action; a branded item does the action of the built-in item whose icon it shows.
	 *
	 * @param number what the dialer's box held (the number a prefix call dials)
	 */
	public void choose(int position, @Nullable String number) {
		IconizedListItem item = mDataProvider.getItemAt(position);
		EQuickStartItem action = actionOf(item);
		Account primary = mControllers.accounts.getPrimaryAccount();
		String nickname = primary == null ? "" : primary.getNickname();
		// A row that carries no built-in action as its tag and shows no built-in icon fails with
		// the unknown-error text.
		if (action == null) {
			answer(item, getString(R.string.tUnknownError));
			return;
		}
		switch (action) {
			case VoiceMail:
				firePresenterEvent(Events.OPEN_VOICEMAIL, result(item, null));
				break;
			case StartCollabConference:
				// startCollaboration returning false is reported as an invalid account.
				answer(item, mControllers.collaboration.startCollaboration(null) ? null : getString(R.string.tCollab_Error_InvalidAccount));
				break;
			case ScheduleCollabConference:
			case CopyConferenceLinkToClipboard:
				SimpleVccsConference conference = mControllers.collaboration.getMonitoredConference();
				// Only a conference this user hosts and whose details are known can give a link.
				// The answer comes later, in useInvite. A second choose before the invite arrives
				// replaces the waiting item, so only the latest one is answered.
				if (conference != null && conference.isHost() && conference.getDetails() != null) {
					mWaitingForInvite = item;
					mControllers.collaboration.fetchConferenceInvite();
				} else {
					answer(item, getString(R.string.tCollab_NoOwnConference));
				}
				break;
			case CallGrabber:
			case PushToVoip:
				// The string pushToVoIP returns is used as the error text, so null counts as
				// success.
				answer(item, mControllers.phone.pushToVoIP(nickname));
				break;
			case MeetMe:
				// Without a primary account the number is null and is still handed to call, whose
				// failure is reported from the phone controller's last error.
				call(item, primary == null ? null : primary.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), nickname, false);
				break;
			case PullCall:
				call(item, primary == null ? null : primary.getStr(EAccountSetting.HandOffNumber), nickname, false);
				break;
			case PrefixCall:
				call(item, number, nickname, true);
				break;
			default:
				// no controller hands a call to the cellular network or calls back
				answer(item, getString(R.string.tErrorOnCall));
				break;
		}
	}

	@Nullable
	private static EQuickStartItem actionOf(@NonNull IconizedListItem item) {
		// Built-in rows carry their action as the tag. A branded row takes the action of the
		// built-in item that shows the same drawable. An iconId of 0 never matches, so a branded
		// row without an icon yields null.
		if (item.tag instanceof EQuickStartItem) {
			return (EQuickStartItem) item.tag;
		}
		for (EQuickStartItem builtIn : EQuickStartItem.values()) {
			if (item.iconId != 0 && builtIn.getIconId() == item.iconId) {
				return builtIn;
			}
		}
		return null;
	}

	private void call(@NonNull IconizedListItem item, @Nullable String number, @NonNull String nickname, boolean prefix) {
		boolean placed = prefix ? mControllers.phone.prefixCall(number, nickname, null)
				: mControllers.phone.call(number, nickname, null, CallData.ECallType.Generic);
		// On failure the description of the phone controller's last error becomes the message
		// shown.
		answer(item, placed ? null : mControllers.phone.getLastError().getDescription());
	}

	/** The own conference's link copied, or its invitation handed to the calendar to schedule it. */
	private void useInvite(@NonNull IconizedListItem item, @NonNull VccsConference.OnQueryConferenceInvite invite) {
		// Only the item is kept while the invite is fetched, so its action is worked out again
		// here to choose between copying and scheduling.
		if (actionOf(item) == EQuickStartItem.CopyConferenceLinkToClipboard) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(item.name, invite.getJoinUrl()));
			answer(item, null);
			return;
		}
		// The calendar insert gets the item's name as its title and the invite text as its
		// description. The new-task flag lets it start from a context that is not an activity.
		Intent schedule = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, item.name)
				.putExtra(CalendarContract.Events.DESCRIPTION, invite.getText())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(schedule);
			answer(item, null);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No calendar to schedule the conference in");
			answer(item, getString(R.string.tUnknownError));
		}
	}

	/** DONE with the answer: good when there is no error. */
	private void answer(@NonNull IconizedListItem item, @Nullable String error) {
		firePresenterEvent(Events.DONE, result(item, error));
	}

	@NonNull
	private Bundle result(@NonNull IconizedListItem item, @Nullable String error) {
		// Success gives a bundle holding only KEY_QUICK_START_RESULT = true. A failure with
		// message "X" gives false, plus the item's name as KEY_ERROR_TITLE and "X" as
		// KEY_ERROR_MESSAGE.
		Bundle result = new Bundle(3);
		result.putBoolean("KEY_QUICK_START_RESULT", error == null);
		if (error != null) {
			result.putString("KEY_ERROR_TITLE", item.name);
			result.putString("KEY_ERROR_MESSAGE", error);
		}
		return result;
	}
}
