/*
 * Runs a push test for one account and holds its progress and outcome as state for a view.
 * onCreate sets the state to None, and the first subscribe while the state is None starts
 * testPush. testPush looks the account up by the stored id and hands it the listener. The listener
 * then moves Progress to Success or Failure, and each change fires REFRESH so the subscribed view
 * re-reads the getters. setAccountId must therefore be called before subscribe, and finish or
 * cancelTest return the state to None.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.R;

public class TestPushPresenter extends AbstractPresenter {

	public enum Events implements IPresenterEventTypeEnum { REFRESH }
	public enum ETestPushState { None, Progress, Failure, Success }
	
	private ETestPushState 	mState;
	private String mProgressMessage;
	private String 			mResult;
	private String 			mMessage;
	private int				mAccountId;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		mState = ETestPushState.None;		
	}
	
	@Override
	protected void onSubscribe()
	{
		super.onSubscribe();
		
		// Starting only from None means a later subscribe, while a test is running or after it has
		// ended, does not launch a second test.
		if( mState == ETestPushState.None )
			testPush();		
	}
	
	public ETestPushState getState()
	{
		return mState;
	}
	
	public String getProgressMessage() {
		return mProgressMessage;
	}
	
	public String getResult()
	{
		return mResult;
	}
	
	public String getMessage()
	{
		return mMessage;
	}

    public void setAccountId(int accountId)
    {
        mAccountId = accountId;
    }

    public void testPush() 
	{
		mState = ETestPushState.Progress;
		mProgressMessage = getString(R.string.tPushTestProgressMsg);
		
		Account account = Accounts.get(getContext()).getAccount(mAccountId);
		
		// A missing account or a false return from testPush sends the state straight from Progress
		// to Failure with a fixed message; REFRESH fires in either case.
		boolean initiated = false;
		if( account != null )
		{
			initiated = account.testPush(mPushTestListener);
		}
		
		if( ! initiated )
		{
			mState = ETestPushState.Failure;
			mResult = getString(R.string.tPushTestFailure);
			mMessage = "Error initiating test";
		}
		
		firePresenterEvent(Events.REFRESH);
	}

	public void cancelTest() 
	{
		finish();
	}

	public void finish()
	{
		mState = ETestPushState.None;		
	}

	/**
	 * The result is applied only while the state is Progress, so a result arriving after finish or
	 * cancelTest has reset the state leaves the view unchanged. The analytics report and the
	 * account delete-and-restart below run whatever the state is.
	 */
	private IPushTestListener		mPushTestListener = new IPushTestListener()
	{
		@Override
		public void onPushTestStatus( final boolean isSuccessful, final String cause ) 
		{
			
			if( mState == ETestPushState.Progress )
			{
			mState = isSuccessful?
					ETestPushState.Success:
					ETestPushState.Failure; 
			
			mResult = isSuccessful? 
					getString(R.string.tPushTestSuccess):
					getString(R.string.tPushTestFailure);
			
			// An empty message on success is what the screen checks to hide its message line.
			mMessage = isSuccessful?
					"":
					cause;
			
			firePresenterEvent(Events.REFRESH);
			}
			
			//used for analytics
			BIAnalytics.get().reportPushTestStatus(mAccountId, isSuccessful, cause);
			
			//delete the tested account, then restart the account with the same identifier
			Account account=mControllers.accounts.getAccount(mAccountId);
			// accountId stays null when no account is found, and that null is then passed to the
			// lookup below.
			final String accountId;
			
			//cleanup service account
			if(account!=null)
			{
				accountId=account.getIdentifier();
				mControllers.accounts.deleteAccount(account);	
			}
			else
				accountId=null;
			
			//restart the account found under the same identifier
			final Account newAccount=mControllers.accounts.getAccount(accountId);
			// The identifier is looked up again after the delete, and any account found under it
			// is disabled and then enabled.
			if(newAccount!=null)
			{
				mControllers.accounts.disableAccount(newAccount);
				mControllers.accounts.enableAccount(newAccount);
			}
			
		}	

	};
	
}
