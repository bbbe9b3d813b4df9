/*
 * Colors a TabsLayout from the settings: the tab bar background, the normal icon color, and the
 * selection color. The selection color is used for the active icon, the highlight and the selector
 * line.
 */
package com.lanvino.common.uiframework.branding;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class TabsLayoutCustomizer extends AbstractCustomizer {

    private static final String TAG = "TabsLayoutCustomizer";
    private ISettingsReader<ESetting> mSettings;

    public TabsLayoutCustomizer(@NonNull ISettingsReader<ESetting> aSettings) {
        mSettings = aSettings;
    }

    @Override
    public void applyChanges() {
        // instanceof is also false for null, so this single check skips both a missing target and
        // a target of another type.
        if (!(mTarget instanceof TabsLayout)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }

        // OR-ing in 0xFF000000 forces full opacity, e.g. 0x8033AA00 becomes 0xFF33AA00. The
        // highlight below reads the same setting without this step, so it keeps any transparency.
        final int selectColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorSelection)) | 0xFF000000;
        final int iconColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorTabIcon));
        final int iconHighlightColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorSelection));

        TabsLayout mTabsLayout = (TabsLayout) mTarget;

        mTabsLayout.setBackgroundColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorTabBar)));

        mTabsLayout.setIconColorNormal(iconColor);
        mTabsLayout.setIconColorActive(selectColor);
        mTabsLayout.setIconHighlight(iconHighlightColor);

        mTabsLayout.setSelectorLineColor(selectColor);
    }

}
