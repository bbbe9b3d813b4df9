package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;

import java.util.EnumSet;

/**
 * The call screen: who the most important call is with and how it stands; answering, hanging up,
 * transferring and the audio output.
 */
public class CallPhoneScreenPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		/** A call or the audio changed: the screen shows it again. */
		CALL_UPDATED
	}

	private final CallsApiAdapter mCallsListener = new CallsApiAdapter() {
		@Override
		public void onNewCall(@NonNull CallInfo newCall, boolean outgoing) {
			firePresenterEvent(Events.CALL_UPDATED);
		}

		@Override
		public void onCallUpdated(@NonNull CallInfo updatedCall) {
			firePresenterEvent(Events.CALL_UPDATED);
		}

		@Override
		public void onActiveCallChanged(@NonNull CallInfo activeCall) {
			firePresenterEvent(Events.CALL_UPDATED);
		}

		@Override
		public void onCallEnded(@NonNull CallInfo endedCall, boolean hasNoMoreCalls) {
			firePresenterEvent(Events.CALL_UPDATED);
		}

		@Override
		public void onMediaInfoChanged(@NonNull MediaInfoChanges infoChanges) {
			firePresenterEvent(Events.CALL_UPDATED);
		}
	};

	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		getCallsApi().addListener(mCallsListener);
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		getCallsApi().removeListener(mCallsListener);
	}

	@NonNull
	private ICallsApi getCallsApi() {
		return mControllers.phone.getCallsApi();
	}

	/**
	 * The call ringing here, else the active call; null when there is none.
	 */
	@Nullable
	public CallInfo getMostImportantCall() {
		return getCallsApi().getMostImportantCall();
	}

	/**
	 * Only a connected call can be sent on.
	 */
	public boolean isTransferDisabled() {
		CallInfo call = getCallsApi().getActiveCall();
		return call == null || call.getState() != CallInfo.ECallState.ACTIVE;
	}

	/**
	 * The other party of the most important call: the contact's name, else the name it gave,
	 * else its number; "" without a call.
	 */
	@NonNull
	public String getRemoteName() {
		CallData call = findCallData(getMostImportantCall());
		if (call == null) {
			return "";
		}
		if (!TextUtils.isEmpty(call.getContactDisplayName())) {
			return call.getContactDisplayName();
		}
		return TextUtils.isEmpty(call.getRemoteSipDisplayName()) ? call.getRemoteUser() : call.getRemoteSipDisplayName();
	}

	@NonNull
	public String getCallStatus() {
		CallInfo call = getMostImportantCall();
		if (call == null) {
			return getString(R.string.tCallStateEnded);
		}
		switch (call.getState()) {
			case INCOMING:
				return getString(R.string.tCallStateIncoming);
			case ACTIVE:
				return getString(R.string.tCallStateConnected);
			case ENDED:
				return getString(R.string.tCallStateEnded);
			default:
				return getString(R.string.tCallStateCalling);
		}
	}

	public boolean isIncoming() {
		CallInfo call = getMostImportantCall();
		return call != null && call.getState() == CallInfo.ECallState.INCOMING;
	}

	/** Answers the call that rings here; its update shows it connected. */
	public void answer() {
		CallInfo call = getMostImportantCall();
		if (call != null && call.getState() == CallInfo.ECallState.INCOMING) {
			mControllers.phone.answer(call.getCallId());
		}
	}

	/** Hangs up the call the screen shows; a call ringing here is turned down, the others go on. */
	public void hangUp() {
		CallInfo call = getMostImportantCall();
		if (call != null) {
			mControllers.phone.hangup(call.getCallId());
		}
	}

	/**
	 * Sends the active call on to the number; how it went comes back as a call update.
	 */
	public void transfer(@NonNull String number) {
		getCallsApi().transferTo(number);
	}

	@NonNull
	public EnumSet<EAudioOutput> getAudioOutputs() {
		EnumSet<EAudioOutput> outputs = EnumSet.noneOf(EAudioOutput.class);
		for (int mediaInfo : getCallsApi().getAvailableOutputDevices()) {
			outputs.add(EAudioOutput.findByMediaInfo(mediaInfo));
		}
		return outputs;
	}

	@NonNull
	public EAudioOutput getAudioOutput() {
		return EAudioOutput.findByMediaInfo(getCallsApi().getOutputDevice());
	}

	public void setAudioOutput(@NonNull EAudioOutput output) {
		for (int mediaInfo : getCallsApi().getAvailableOutputDevices()) {
			if (EAudioOutput.findByMediaInfo(mediaInfo) == output) {
				getCallsApi().setOutputDevice(mediaInfo, true);
				return;
			}
		}
	}

	@Nullable
	private CallData findCallData(@Nullable CallInfo info) {
		if (info != null) {
			for (CallData call : mControllers.phone.getCallListCopy()) {
				if (call.getCallId() == info.getCallId()) {
					return call;
				}
			}
		}
		return null;
	}
}
