package com.lanvino.common.controller.settings.core.types;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * The type of a setting's value: a base type (how the value is kept and parsed) and the Java type
 * it is read as.
 */
public final class SettingType {

    public enum EBaseType {
        STR,
        BOOL,
        INT,
        LONG,
        FLOAT,
        ENUM,
        LIST,
        MAP,
        OBJECT
    }

    public static final SettingType STR = new SettingType(EBaseType.STR, String.class, null);
    public static final SettingType BOOL = new SettingType(EBaseType.BOOL, Boolean.class, null);
    public static final SettingType INT = new SettingType(EBaseType.INT, Integer.class, null);
    public static final SettingType LONG = new SettingType(EBaseType.LONG, Long.class, null);
    public static final SettingType FLOAT = new SettingType(EBaseType.FLOAT, Float.class, null);
    /** Any object, kept as JSON and read back as the class the reader asks for. */
    public static final SettingType OBJECT = new SettingType(EBaseType.OBJECT, Object.class, null);

    private final EBaseType mBaseType;
    private final Type mJavaType;
    /** Value type of a MAP (its values may be AbstractSettingValues, one per account setting). */
    private final Type mValueType;

    private SettingType(EBaseType baseType, Type javaType, Type valueType) {
        mBaseType = baseType;
        mJavaType = javaType;
        mValueType = valueType;
    }

    public static SettingType listOf(Type itemType) {
        return new SettingType(EBaseType.LIST, TypeToken.getParameterized(List.class, itemType).getType(), null);
    }

    public static SettingType mapOf(Type keyType, Type valueType) {
        return new SettingType(EBaseType.MAP, TypeToken.getParameterized(Map.class, keyType, valueType).getType(), valueType);
    }

    /**
     * The scalar type of the given class (String, Boolean, Integer, Long, Float or an enum).
     * @throws IllegalArgumentException for any other class
     */
    static SettingType of(Class<?> cls) {
        if (cls == String.class) return STR;
        if (cls == Boolean.class) return BOOL;
        if (cls == Integer.class) return INT;
        if (cls == Long.class) return LONG;
        if (cls == Float.class) return FLOAT;
        if (cls.isEnum()) return new SettingType(EBaseType.ENUM, cls, null);
        throw new IllegalArgumentException("Not a scalar setting type: " + cls);
    }

    /**
     * The scalar type of a default value: String, Boolean, Integer, Long, Float or an enum.
     * @throws IllegalArgumentException for any other value
     */
    public static SettingType ofValue(Object value) {
        return of(value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass());
    }

    public EBaseType getBaseType() {
        return mBaseType;
    }

    Type getJavaType() {
        return mJavaType;
    }

    boolean isAccountSettingsMap() {
        return mBaseType == EBaseType.MAP && mValueType == AbstractSettingValue.class;
    }

    /**
     * A new empty value of this type.
     */
    public AbstractSettingValue getInstance() {
        return new AbstractSettingValue(this) {};
    }
}
