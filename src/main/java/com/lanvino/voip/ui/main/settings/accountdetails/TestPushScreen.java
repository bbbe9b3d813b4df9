/*
 * Shows the push test dialog content driven by TestPushPresenter. onStart takes the account id
 * left in UiStorage, hands it to the presenter, then renders and subscribes; subscribing can start
 * the test, so the id must be set first. Each REFRESH event re-renders every view from the
 * presenter's getters. OK and Cancel reset the presenter and dismiss the dialog. Send log does the
 * same after publishing a result flag, and onStop unsubscribes.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.test_push)
public class TestPushScreen extends AbstractScreen<TestPushPresenter> 
{

	/**
	 * The value stored under this key is cast to Integer in onStart, so anything else stored here
	 * would throw there.
	 */
	public static final String KEY_TEST_PUSH_DATA = "test_push_data";//data is accountId in Integer

	@ColorView(fore = ESetting.ColorBrandTint)
	@InjectView(R.id.test_push_progress_bar)
	private ProgressBar 	mProgressBar;
	
	@InjectView(R.id.test_push_progress_message)
	private TextView		mProgressMessage;
	
	@InjectView(R.id.test_push_progress_container)
	private LinearLayout	mProgressContainer;

	@ColorView(fore = ESetting.ColorBlack, tag = 5)
	@InjectView(R.id.test_push_title)
	private TextView 		mTitle;
	
	@InjectView(R.id.test_push_result)
	private TextView 		mResult;

	@InjectView(R.id.test_push_message)
	private TextView 		mMessage;

	@Clickable
	@ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag = 16)
	@InjectView(R.id.test_push_buttons_ok)
	private TextView 		mOkBtn;
	
	@Clickable
	@ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag = 16)
	@InjectView(R.id.test_push_buttons_send_log)
	private TextView 		mSendLogBtn;
	
	@Clickable
	@ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag = 16)
	@InjectView(R.id.test_push_buttons_cancel)
	private TextView 		mCancelBtn;
	
	@InjectView(R.id.test_push_message_container)
	private LinearLayout	mMessageContainer;
	

	@Override
	public void onStart( final @Nullable Bundle args )
	{
		super.onStart(args);
		
		// Clearing after reading consumes the id once; a later onStart with nothing stored does
		// not call setAccountId.
		final Object data = UiStorage.get().restore(KEY_TEST_PUSH_DATA);
		if (data != null){
			getPresenter().setAccountId((Integer)data);
			UiStorage.get().clear(KEY_TEST_PUSH_DATA);
		}

		// Rendering before subscribing shows the current state at once; the subscribe can then
		// start a test, whose REFRESH renders again.
		refresh();
		getPresenter().subscribe(this);
	}
	
	@Override
	public void onStop( final boolean finishing )
	{
		getPresenter().unsubscribe();
		super.onStop(finishing);
	}

	@Override
	public void onPresenterEvent( final @NonNull PresenterEvent event )
	{
		if( TestPushPresenter.Events.REFRESH == event.getType() )
		{
			refresh();
		}
	}
	
	/**
	 * Defaults are set first and the switch then overrides them per state. None shows only Cancel;
	 * Progress shows the spinner and Cancel; Failure shows the result, OK and Send log; Success
	 * shows the result and OK.
	 */
	private void refresh()
	{
		mTitle.setText(R.string.tPushTestTitle);
		mProgressContainer.setVisibility(View.GONE);
		mMessageContainer.setVisibility(View.VISIBLE);
		
		mProgressMessage.setText(getPresenter().getProgressMessage());

		// Back cannot close the dialog in any state, so it is left only through the buttons, each
		// of which resets the presenter.
		if( getScreenHolderDialog() != null )
			getScreenHolderDialog().setCancelable( false );// prevents back cancelling
		
		switch( getPresenter().getState() )
		{
		case None:
			mProgressContainer.setVisibility(View.GONE);
			mMessageContainer.setVisibility(View.GONE);
			
			mOkBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.VISIBLE);
			mSendLogBtn.setVisibility(View.GONE);
			
			break;

		case Progress:
			mProgressContainer.setVisibility(View.VISIBLE);
			mMessageContainer.setVisibility(View.GONE);
			
			mOkBtn.setVisibility(View.GONE);
			mCancelBtn.setVisibility(View.VISIBLE);
			mSendLogBtn.setVisibility(View.GONE);
			
			break;
			
		case Failure:
			mProgressContainer.setVisibility(View.GONE);
			mMessageContainer.setVisibility(View.VISIBLE);
			
			mOkBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.GONE);
			mSendLogBtn.setVisibility(View.VISIBLE);
			
			mResult.setText(getPresenter().getResult());
			
			// The failure text is hidden when empty; a null cause from the listener also counts as
			// empty here.
			mMessage.setVisibility(TextUtils.isEmpty(getPresenter().getMessage())? View.GONE: View.VISIBLE);
			mMessage.setText(getPresenter().getMessage());
			
			break;
			
		case Success:
			mProgressContainer.setVisibility(View.GONE);
			mMessageContainer.setVisibility(View.VISIBLE);
			
			mOkBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.GONE);
			mSendLogBtn.setVisibility(View.GONE);
			
			mResult.setText(getPresenter().getResult());
			
			// The message line is never shown on success, whatever the presenter holds.
			mMessage.setVisibility(View.GONE);
			
			break;
			
		default:
			break;
		}
	}

	@Override
	public @NonNull Class<? extends TestPushPresenter> getPresenterClass() {
		return TestPushPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tPushTestTitle);
	}
	
	@Override
	public void onClick( final @NonNull View view )
	{
		super.onClick(view);
		
		// OK and Send log call finish directly, and Cancel calls cancelTest, which calls finish;
		// all three leave the state None before dismissing.
		if( view.getId() == R.id.test_push_buttons_ok )
		{
			getPresenter().finish();
			dismissScreenHolderDialog();
		}
		else if( view.getId() == R.id.test_push_buttons_cancel )
		{
			getPresenter().cancelTest();
			dismissScreenHolderDialog();
		}
		else if( view.getId() == R.id.test_push_buttons_send_log )
		{
			// The send_log flag travels in the published Bundle to whatever receives this screen's
			// result; the dialog is then closed as with OK.
			final Bundle blob = new Bundle(1);
			blob.putBoolean("send_log", true);
			publishResult(blob);	
			
			getPresenter().finish();
			dismissScreenHolderDialog();
		}
		
	}
}
