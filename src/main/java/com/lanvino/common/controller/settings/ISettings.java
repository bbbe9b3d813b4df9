package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.List;
import java.util.Map;

/**
 * Settings keyed by E that can be read and written. Each write is stored at once and reported to
 * the observers of the changed setting.
 */
public interface ISettings<E> extends ISettingsReader<E> {

    void set(E key, String val);

    void set(E key, Boolean val);

    void set(E key, int val);

    void set(E key, long val);

    void set(E key, float val);

    void set(E key, Variant val);

    <T extends Enum<?>> void set(E key, T val);

    <T> void set(E key, T[] val);

    <T> void set(E key, List<T> val);

    void set(E key, AbstractSettingValue val);

    <K, V> void set(E key, Map<K, V> val);
}
