package com.lanvino.common.controller.settings.branding;

/**
 * A value kept as text together with the type it is to be read as (a provisioned attribute, one
 * field of a custom SIP header, a setting read with getVar).
 */
public class Variant {

    public enum EVariantType {
        eString,
        eBoolean
    }

    private final EVariantType mType;
    private final String mValue;

    public Variant(String value) {
        this(EVariantType.eString, value);
    }

    public Variant(EVariantType type, String value) {
        mType = type;
        mValue = value;
    }

    public String getString() {
        return mValue;
    }

    /**
     * A string variant is valid when it holds text; a boolean one when its text is true/false,
     * yes/no or 1/0 (any case).
     */
    public boolean isValid() {
        if (mValue == null)
            return false;
        return mType != EVariantType.eBoolean || parseBoolean(mValue) != null;
    }

    /**
     * @throws IllegalStateException when the text is not a boolean (see isValid)
     */
    public boolean getBoolean() {
        Boolean value = mValue == null ? null : parseBoolean(mValue);
        if (value == null)
            throw new IllegalStateException("Not a boolean: " + mValue);
        return value;
    }

    /**
     * True/false, yes/no and 1/0 in any case and with surrounding blanks; null for anything else.
     */
    public static Boolean parseBoolean(String text) {
        String t = text.trim();
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes") || t.equals("1"))
            return Boolean.TRUE;
        if (t.equalsIgnoreCase("false") || t.equalsIgnoreCase("no") || t.equals("0"))
            return Boolean.FALSE;
        return null;
    }
}
