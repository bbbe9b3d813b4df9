/*
 * Dialog screen that lists the available call modes and places the call in the mode the user
 * picks. onCreate passes its Bundle to the presenter as the call configuration, builds the mode
 * list, and then attaches the adapter. The configuration must come first, because the
 * circuit-switch check reads the callee name. A click maps the item's text to a numeric mode, asks
 * the presenter to call, and then dismisses the dialog.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout(R.layout.genband_call_mode_action)
public class GenbandCallModeScreen extends AbstractScreen<GenbandCallModePresenter>
        implements OnRecyclerItemClickListener {

    @Nullable
    private IconizedListAdapter mCallModeAdapter;

    /**
     * Names the four mode strings that onItemClick compares against the clicked item's text.
     */
    @StringDef({CALL_MODE_CS, CALL_MODE_VOIP, CALL_MODE_SSD, CALL_MODE_CTC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallModeType {}

    private static final String CALL_MODE_CS = "Circuit Switch";
    static final String CALL_MODE_VOIP = "VoIP";
    static final String CALL_MODE_SSD = "Single Stage Dialing";
    static final String CALL_MODE_CTC = "Click to Call";


    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter().setConfiguration(savedInstanceState);
        getPresenter().initCallModeList();
        setupAdapter();
    }

    private void setupAdapter()
    {
        // Uses the injected mRecyclerView and reads items through the presenter's live data
        // provider.
        mCallModeAdapter = new IconizedListAdapter(mRecyclerView);
        mCallModeAdapter.setDataProvider(getPresenter().getCallModeDataProvider());
        // The mode items carry icon 0, so icons are turned off.
        mCallModeAdapter.setShowIcons(false);
        mCallModeAdapter.setOnItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mCallModeAdapter);
    }

    @InjectView(R.id.call_mode_action_list)
    protected RecyclerView mRecyclerView;

    @NonNull
	@Override
	public Class<? extends GenbandCallModePresenter> getPresenterClass()
    {
		return GenbandCallModePresenter.class;
	}

    @Nullable
    @Override
    public String getTitle()
    {
        // The dialog has no title.
        return null;
    }

    /**
     * Presenter events are ignored.
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event)
    {

    }

    @Override
    public void onItemClick(View view, int position)
    {
        // The match works only when the displayed text of the R.string entries equals one of these
        // constants. For any other text no call is placed, but the dialog is still dismissed.
        String text = getPresenter().getCallModeDataProvider().getItemAt(position).name;

        // Call mode values passed on to the phone controller
        switch (text){
            case CALL_MODE_VOIP:
                getPresenter().call(1);
                break;
            case CALL_MODE_CS:
                getPresenter().call(2);
                break;
            case CALL_MODE_SSD:
                // Single-stage dialing shows a wait message before the call starts.
                toastLong(getString(R.string.tCallInProgressWait));
                getPresenter().call(100);
                break;
            case CALL_MODE_CTC:
                getPresenter().call(101);
                break;
        }
        // Runs after every click, whether or not a call was placed.
        dismissScreenHolderDialog();
    }
}
