/*
 * Builds one value per ESetting, once per process, by parsing the default declared with that
 * setting through its type, and serves those values through the reader's value() lookup. The
 * instance is created lazily under the class lock, and the Context argument is not used.
 */
package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.EnumMap;
import java.util.Map;

/**
 * The default value of every setting, as declared with it in {@link ESetting}.
 */
public final class SettingDefaults extends AbstractSettingsReader<ESetting> {

    private static SettingDefaults sInstance;

    private final Map<ESetting, AbstractSettingValue> mValues = new EnumMap<>(ESetting.class);

    private SettingDefaults() {
        for (ESetting setting : ESetting.values()) {
            AbstractSettingValue value = setting.getType().getInstance();
            // assign parses the declared default by the setting's type; a default that does not
            // fit throws here, so get fails and sInstance stays null.
            value.assign(setting.getDefaultValue());
            mValues.put(setting, value);
        }
    }

    public static synchronized ISettingsReader<ESetting> get(Context context) {
        if (sInstance == null)
            sInstance = new SettingDefaults();
        return sInstance;
    }

    @Override
    protected AbstractSettingValue value(ESetting key) {
        return mValues.get(key);
    }
}
