/*
 * Shows the phone-state permission step in the wizard permission layout, reusing PhoneStateScreen
 * and binding it to LuckyMobilePhoneStatePresenter.
 */
package com.lanvino.voip.ui.wizard.luckymobile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.screens.PhoneStateScreen;

@Layout(R.layout.wizard_permission_layout)
public class LuckyMobilePhoneState extends PhoneStateScreen<LuckyMobilePhoneStatePresenter> {

    /**
     * This screen ignores all presenter events.
     */
    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {

    }

    @NonNull
    @Override
    public Class<LuckyMobilePhoneStatePresenter> getPresenterClass() {
        return LuckyMobilePhoneStatePresenter.class;
    }

    /**
     * Returning null leaves this step without a title.
     */
    @Override
    public @Nullable String getTitle() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. INVISIBLE hides the left button but keeps its space in the
        // layout, unlike GONE.
        mLeftButton.setVisibility(View.INVISIBLE);
    }

}
