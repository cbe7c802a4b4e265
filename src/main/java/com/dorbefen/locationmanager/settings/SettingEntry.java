/*
 * Holds one named setting as an int type code plus one value slot per kind. Each constructor
 * chains to the name-and-type constructor, then fills only the slot its overload matches. The
 * getters return their slot as is, so the type code and the filled slot are not checked against
 * each other.
 */
package com.dorbefen.locationmanager.settings;

class SettingEntry {

    public static final int TYPE_INT        = 0;
    public static final int TYPE_LONG       = 1;
    public static final int TYPE_FLOAT      = 2;
    public static final int TYPE_STRING     = 3;
    public static final int TYPE_BOOLEAN    = 4;
    public static final int TYPE_ENUM       = 5;
    public static final int TYPE_OBJECT     = 6;

    public String name;
    public int type;

    /**
     * Slots a constructor does not fill keep the field defaults: 0, 0L, null, null and false.
     */
    private int intValue;
    private long longValue;
    private Float floatValue;
    private String stringValue;
    private boolean booleanValue;

    public SettingEntry(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Java picks the overload from the value's static type, so new SettingEntry(n, TYPE_LONG, 5)
     * runs this constructor and getLongValue then returns 0; a long value needs 5L.
     */
    public SettingEntry(String name, int type, int value) {
        this(name, type);
        intValue = value;
    }
    public SettingEntry(String name, int type, long longValue) {
        this(name, type);
        this.longValue = longValue;
    }

    public SettingEntry(String name, int type, Float value) {
        this(name, type);
        this.floatValue = value;
    }

    public SettingEntry(String name, int type, String value) {
        this(name, type);
        this.stringValue = value;
    }

    public SettingEntry(String name, int type, boolean value) {
        this(name, type);
        this.booleanValue = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public long getLongValue() {
        return longValue;
    }

    public int getIntValue() {
        return intValue;
    }
    public Float getFloatValue() {
        return floatValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }
}
