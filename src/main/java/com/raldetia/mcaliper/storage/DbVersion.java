/*
 * Maps database schema versions to integer numbers 1 through 6 in declaration order; getByInt
 * reverses that mapping and returns null for any unknown number.
 */
package com.raldetia.mcaliper.storage;

public enum DbVersion {
    BETA(1),
    BETA_WITH_OFFLINE_MEASUREMENTS(2),
    VERSION_2(3),
    VERSION_2_2(4),
    VERSION_2_2_1(5),
    VERSION_2_8(6);

    private int number;

    public static DbVersion getByInt(int number){
        for(DbVersion v : DbVersion.values()) {
            if (v.toInt() == number) return v;
        }
        return null;
    }

    DbVersion(int number) {
        this.number = number;
    }

    public int toInt(){
        return this.number;
    }
}
