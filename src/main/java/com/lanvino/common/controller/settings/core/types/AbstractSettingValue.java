package com.lanvino.common.controller.settings.core.types;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.Variant;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The value of one setting, of a given {@link SettingType}. Scalars are kept as their Java value;
 * lists, maps and objects as JSON text, so that each read gives a fresh copy that the reader may
 * change. A value may be empty (null).
 */
public abstract class AbstractSettingValue implements Cloneable {

    private static final Gson GSON = new Gson();
    private static final Type STRING_LIST = TypeToken.getParameterized(List.class, String.class).getType();

    private final SettingType mType;
    private Object mValue;

    protected AbstractSettingValue(SettingType type) {
        mType = type;
    }

    /**
     * Sets the value from any form of it: a value of the setting's Java type, another setting value,
     * a Variant, or text parsed by type (booleans as true/false, yes/no, 1/0; enums by name or
     * ordinal; lists, maps and objects as JSON; a list of strings also as comma-separated text).
     * Numbers and booleans are converted between the numeric and boolean types. Null empties it.
     * @throws RuntimeException (IllegalArgumentException, JsonParseException, ...) when the value
     * does not fit the type; the value is then unchanged
     */
    public void assign(Object value) {
        if (value instanceof AbstractSettingValue) {
            AbstractSettingValue other = (AbstractSettingValue) value;
            if (other.mType.getJavaType().equals(mType.getJavaType())) {
                mValue = other.mValue;
                return;
            }
            value = other.get();
        }
        if (value instanceof Variant)
            value = ((Variant) value).getString();
        mValue = value == null ? null : toInternal(value);
    }

    /**
     * The value as the given class: itself, its text, a converted scalar (as assign converts), an
     * object built by a public constructor that takes the value (e.g. from an account's settings
     * map), or an object read from the value's JSON.
     * @return defaultValue when the value is empty or cannot be converted
     */
    public <T> T convert(T defaultValue, Class<T> cls) {
        if (mValue == null)
            return defaultValue;
        try {
            Object value = get();
            if (cls.isInstance(value))
                return cls.cast(value);
            if (cls == String.class)
                return cls.cast(toStorage());
            if (cls.isEnum() || cls == Boolean.class || cls == Integer.class || cls == Long.class || cls == Float.class) {
                AbstractSettingValue scalar = SettingType.of(cls).getInstance();
                scalar.assign(value);
                return cls.cast(scalar.mValue);
            }
            for (Constructor<?> constructor : cls.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(value))
                    return cls.cast(constructor.newInstance(value));
            }
            return GSON.fromJson(toStorage(), cls);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The value as its setting's Java type (a fresh copy for lists, maps and objects), or null.
     */
    private Object get() {
        if (mValue == null || mValue instanceof Number || mValue instanceof Boolean || mValue instanceof Enum
                || mType.getBaseType() == SettingType.EBaseType.STR)
            return mValue;
        return fromJson((String) mValue);
    }

    /**
     * The value as stored text (see {@link #fromStorage}), or null when empty.
     */
    public String toStorage() {
        if (mValue instanceof Enum)
            return ((Enum<?>) mValue).name();
        return mValue == null ? null : mValue.toString();
    }

    /** The value's text, as callers format it (an account's domain in an address); "" when empty. */
    @Override
    public String toString() {
        return mValue == null ? "" : toStorage();
    }

    /**
     * Sets the value from text made by {@link #toStorage}.
     */
    public void fromStorage(String text) {
        assign(text);
    }

    @Override
    public AbstractSettingValue clone() {
        AbstractSettingValue copy = mType.getInstance();
        copy.mValue = mValue;
        return copy;
    }

    private Object toInternal(Object value) {
        switch (mType.getBaseType()) {
            case STR:
                return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
            case BOOL:
                if (value instanceof Boolean)
                    return value;
                if (value instanceof Number)
                    return ((Number) value).intValue() != 0;
                Boolean b = Variant.parseBoolean(value.toString());
                if (b == null)
                    throw new IllegalArgumentException("Not a boolean: " + value);
                return b;
            case INT:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(number(value));
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(number(value));
            case FLOAT:
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(number(value));
            case ENUM:
                return toEnum(value);
            default:
                if (!(value instanceof String))
                    return toJson(value);
                String text = ((String) value).trim();
                if (STRING_LIST.equals(mType.getJavaType()) && !text.startsWith("[")) {
                    List<String> items = new ArrayList<>();
                    for (String item : text.split(",")) {
                        if (!item.trim().isEmpty())
                            items.add(item.trim());
                    }
                    return GSON.toJson(items);
                }
                fromJson(text); // throws when the text does not fit the type
                return text;
        }
    }

    private static String number(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value ? "1" : "0";
        return value.toString().trim();
    }

    private Object toEnum(Object value) {
        Class<?> cls = (Class<?>) mType.getJavaType();
        Object[] constants = cls.getEnumConstants();
        if (cls.isInstance(value))
            return value;
        if (value instanceof Number)
            return constants[((Number) value).intValue()];
        String text = value.toString().trim();
        for (Object constant : constants) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(text))
                return constant;
        }
        return constants[Integer.parseInt(text)];
    }

    private String toJson(Object value) {
        if (!mType.isAccountSettingsMap())
            return mType.getBaseType() == SettingType.EBaseType.OBJECT ? GSON.toJson(value) : GSON.toJson(value, mType.getJavaType());
        // Each account setting's value is kept as its own stored text.
        JsonObject json = new JsonObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            AbstractSettingValue v = (AbstractSettingValue) entry.getValue();
            json.addProperty(((Enum<?>) entry.getKey()).name(), v == null ? null : v.toStorage());
        }
        return json.toString();
    }

    private Object fromJson(String json) {
        if (!mType.isAccountSettingsMap())
            return GSON.fromJson(json, mType.getJavaType());
        Map<EAccountSetting, AbstractSettingValue> map = new EnumMap<>(EAccountSetting.class);
        for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(json).getAsJsonObject().entrySet()) {
            EAccountSetting setting;
            try {
                setting = EAccountSetting.valueOf(entry.getKey());
            } catch (IllegalArgumentException e) {
                continue; // a setting this version no longer has
            }
            AbstractSettingValue v = setting.getType().getInstance();
            v.fromStorage(entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            map.put(setting, v);
        }
        return map;
    }
}
