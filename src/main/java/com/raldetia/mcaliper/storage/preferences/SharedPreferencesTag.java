/*
 * Describes one stored setting: its key, its value class (Boolean, Float, Integer, Long, Double or
 * String), and whether a String is kept in its own file instead of SharedPreferences. The
 * constructor enforces both rules with IllegalArgumentException.
 */
package com.raldetia.mcaliper.storage.preferences;

public class SharedPreferencesTag {
    private String name;
    private Class typeClass;
    private boolean isSeparateFile;

    public SharedPreferencesTag(String name, Class typeClass) {
        this(name, typeClass, false);
    }

    public SharedPreferencesTag(String name, Class typeClass, boolean isSeparateFile) {
        // Checked before the type list, so a non-String tag that asks for a separate file gets
        // this message even when its class is also unsupported. A null typeClass throws
        // NullPointerException here.
        if(!typeClass.equals(String.class) && isSeparateFile)
            throw new IllegalArgumentException(name + " cannot be stored to a separate file, only strings are supported in that mode.");

        this.name = name;

        if (typeClass.equals(Boolean.class) || typeClass.equals(Float.class) || typeClass.equals(Integer.class) ||
            typeClass.equals(Long.class) || typeClass.equals(Double.class) || typeClass.equals(String.class))
            this.typeClass = typeClass;
        else
            throw new IllegalArgumentException("Illegal type class.");

        this.isSeparateFile = isSeparateFile;
    }

    public String getName() {
        return name;
    }

    public Class getTypeClass() {
        return typeClass;
    }

    public boolean isSeparateFile() {
        return isSeparateFile;
    }
}
