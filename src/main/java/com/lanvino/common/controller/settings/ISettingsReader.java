package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Typed reads of settings keyed by E. A value that cannot be read as the asked type reads as
 * "", 0, false or null (or the given default). Lists, maps and arrays hold the item types of the
 * setting's own type; each read gives a fresh copy.
 */
public interface ISettingsReader<E> {

    String getStr(E key);

    int getInt(E key);

    long getLong(E key);

    float getFloat(E key);

    boolean getBool(E key);

    Variant getVar(E key);

    /**
     * defaultValue when the setting holds no value.
     */
    Variant getVar(E key, Variant defaultValue);

    <T extends Enum<?>> T getEnum(E key, Type valueType);

    <T> T[] getArray(E key, Type arrayItemType);

    /**
     * defaultValue when the setting holds no value; it also gives the array's type, so it must not
     * be null.
     */
    <T> T[] getArray(E key, T[] defaultValue);

    <T> List<T> getList(E key, Type listItemType);

    <T> List<T> getList(E key, List<T> defaultValue);

    <K, V> Map<K, V> getMap(E key, Type keyType, Type valueType);

    <K, V> Map<K, V> getMap(E key, Map<K, V> defaultValue);

    /**
     * A copy of the stored value, which the caller may change.
     */
    AbstractSettingValue getSettingValue(E key);

    /**
     * The value read as an object of the given class (from its JSON), or null.
     */
    <T> T getObject(E key, Class<T> tClass);
}
