/*
 * Builds the pages of the what's-new step from three parallel resource arrays (drawables, titles
 * and descriptions) that are read by the same index. It also records completion through
 * WizardManager and gives a contrast color for the nav bar color setting. getData rebuilds the
 * list on every call, including the call from shouldShowSkipButton.
 */
package com.lanvino.voip.ui.wizard.presenters;

import android.content.res.TypedArray;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.WhatsNewInfo;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewPresenter extends AbstractPresenter {
    private static final int SINGLE_PAGE = 1;
    private static final int PCR_SCREEN = 1;

    public WhatsNewPresenter() {
    }

    /**
     * Index i reads all three arrays, so titles needs at least as many entries as descriptions or
     * titles[i] throws; a missing drawable entry gives resource id 0.
     */
    public List<WhatsNewInfo> getData() {
        List<WhatsNewInfo> data = new ArrayList<>();
        TypedArray drawables = getResources().obtainTypedArray(R.array.whats_new_drawables);
        String[] titles = getContext().getResources().getStringArray(R.array.whats_new_title_array);
        String[] descriptions = getContext().getResources().getStringArray(R.array.whats_new_description_array);

        for (int i = 0; i < descriptions.length; i++) {
            String description = descriptions[i];
            // Empty descriptions drop their page, so descriptions {"a", "", "c"} yield two pages,
            // from indexes 0 and 2.
            if (!TextUtils.isEmpty(description)) {
                boolean persistentChatRoomsDisabled = !Settings.get(getContext()).getBool(ESetting.FeaturePersistentChatRooms);
                boolean imsDisabled = !Settings.get(getContext()).getBool(ESetting.FeatureImps);
                // The page at index 1 is kept only when both FeaturePersistentChatRooms and
                // FeatureImps are on; if either is off, it is skipped.
                if (i == PCR_SCREEN && (imsDisabled || persistentChatRoomsDisabled)) {
                    continue;
                }
                description = LocalString.getBrandedString(getContext(), description);
                String title = LocalString.getBrandedString(getContext(), titles[i]);
                data.add(new WhatsNewInfo(drawables.getResourceId(i, 0), title, description, false));
            }
        }
        // Releases the TypedArray after use, as the Android API requires.
        drawables.recycle();
        return data;
    }

    public void storeWhatsNewSetting() {
        WizardManager.setWhatsNewComplete(getContext(), mControllers.settings);
    }

    public int getNavBarContrastColor() {
        return Coloring.getContrastColor(Coloring.decodeColor(mControllers.settings.getStr(ESetting.ColorNavBar)));
    }

    public boolean shouldShowSkipButton() {
        // Rebuilds the whole list just to count it; two or more pages show the skip button.
        return getData().size() > 1;
    }
}
