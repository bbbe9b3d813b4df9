/*
 * Screen for GenbandContactEditPresenter that restores the SIP flag from saved state and adapts
 * the base edit layout. On each data update for a non-SIP friends or directory contact, it
 * disables the photo, hides the presence extension and the add-phone button, and labels the
 * company field as a nickname. It also adds one availability checkbox, and each click on it passes
 * the box's new checked state to the presenter.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
public class GenbandContactEditScreen extends ContactEditScreen<GenbandContactEditPresenter>
{
    private static final String TAG = "GenbandContactEditScreen";
    @NonNull
    @Override
    public Class<GenbandContactEditPresenter> getPresenterClass()
    {
        return GenbandContactEditPresenter.class;
    }

    @InjectView(R.id.contact_edit_p_show_availability)
    private LinearLayout mShowAvailabilityContainer;

    @MainThread
    @Override
    public void onStart(@Nullable final Bundle savedInstanceState)
    {
        super.onStart(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Uses the same key-presence test as the presenter, so any stored FRIEND_SIP value
            // restores the flag as true.
            getPresenter().setFriendIsSip(savedInstanceState.containsKey("FRIEND_SIP"));
        }
    }
    @Override
    protected void updateScreenData()
    {
        super.updateScreenData();

        mUpdating = true;

        if(getPresenter().isValidScreen() && !getPresenter().mFriendIsSip)
        {
            mContactPhoto.setEnabled(false);
            mPresenceExtension.setVisibility(View.GONE);
            mPhoneAdd.setVisibility(View.GONE);
            mCompanyContainer.setHint(getString(R.string.contact_edit_hint_nickname));
            // updateScreenData can run many times; the child-count check ensures the checkbox is
            // created and added only once.
            if(mShowAvailabilityContainer.getChildCount() == 0)
            {
                CheckBox checkBoxChecked = createCheckBoxAvailability();
                checkBoxChecked.setOnClickListener(view -> getPresenter().setIsPresenceChecked(checkBoxChecked.isChecked()));
                mShowAvailabilityContainer.addView(checkBoxChecked);
            }

        }

        mUpdating = false;
    }

    @NonNull
    private CheckBox createCheckBoxAvailability()
    {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setButtonDrawable(R.drawable.friend_check_box);
        // Starts checked when the presenter's contact already has presence data.
        checkBox.setChecked(getPresenter().havePresence());
        checkBox.setText(getString(R.string.contact_edit_checkbox_show_availability));
        // getDimension already returns pixels, so the size is applied in raw pixel units to avoid
        // scaling it twice.
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_ultra_micro));
        checkBox.setPadding(getResources().getDimensionPixelSize(R.dimen.spacing_normal), 0, 0, 0);
        return checkBox;
    }
}
