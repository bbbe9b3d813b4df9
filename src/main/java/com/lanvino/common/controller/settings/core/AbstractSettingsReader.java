/*
 * Implements every typed read of ISettingsReader on one primitive: a subclass supplies value(key),
 * and each getter asks that value to convert itself to the wanted type, passing a fallback as the
 * first argument. Nothing is cached, so a subclass that replaces its held values is seen by the
 * next read. Only getSettingValue hands out a clone of the held value.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The typed reads of {@link ISettingsReader} over the values that a subclass holds (the stored
 * settings, their defaults, an account template).
 */
public abstract class AbstractSettingsReader<E> implements ISettingsReader<E> {

    /**
     * The value of the setting, never null (an empty value when it holds none); it must not be
     * changed.
     */
    protected abstract AbstractSettingValue value(E key);

    @Override
    public String getStr(E key) {
        // Each primitive read passes its type's zero value (empty string, 0, 0L, 0f, false) as
        // convert's fallback.
        return value(key).convert("", String.class);
    }

    @Override
    public int getInt(E key) {
        return value(key).convert(0, Integer.class);
    }

    @Override
    public long getLong(E key) {
        return value(key).convert(0L, Long.class);
    }

    @Override
    public float getFloat(E key) {
        return value(key).convert(0f, Float.class);
    }

    @Override
    public boolean getBool(E key) {
        return value(key).convert(false, Boolean.class);
    }

    @Override
    public Variant getVar(E key) {
        return getVar(key, null);
    }

    @Override
    public Variant getVar(E key, Variant defaultValue) {
        // Reads the stored text instead of converting, so the result is always a string Variant,
        // even for a boolean setting; no text (null) gives defaultValue, which the one-argument
        // form passes as null.
        String text = value(key).toStorage();
        return text == null ? defaultValue : new Variant(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<?>> T getEnum(E key, Type valueType) {
        return (T) value(key).convert(null, (Class<?>) valueType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] getArray(E key, Type arrayItemType) {
        List<?> list = value(key).convert(null, List.class);
        // The array is made with the item class and the list's length, so toArray fills it in
        // place and the result has that runtime type, e.g. String[] rather than Object[].
        return list == null ? null : list.toArray((T[]) Array.newInstance((Class<?>) arrayItemType, list.size()));
    }

    @Override
    public <T> T[] getArray(E key, T[] defaultValue) {
        List<?> list = value(key).convert(null, List.class);
        // Arrays.copyOf(defaultValue, 0) gives an empty array of defaultValue's runtime type,
        // which toArray uses only to choose its result's type; so defaultValue must not be null.
        return list == null ? defaultValue : list.toArray(Arrays.copyOf(defaultValue, 0));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(E key, Type listItemType) {
        return value(key).convert(null, List.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(E key, List<T> defaultValue) {
        return value(key).convert(defaultValue, List.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(E key, Type keyType, Type valueType) {
        return value(key).convert(null, Map.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(E key, Map<K, V> defaultValue) {
        return value(key).convert(defaultValue, Map.class);
    }

    @Override
    public AbstractSettingValue getSettingValue(E key) {
        return value(key).clone();
    }

    @Override
    public <T> T getObject(E key, Class<T> tClass) {
        return value(key).convert(null, tClass);
    }
}
