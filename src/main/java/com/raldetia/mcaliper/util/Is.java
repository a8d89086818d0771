/*
 * Each overload answers the same question for a different holder of values: true for null or for
 * zero elements, read through length, isEmpty or length() as the type offers.
 */
package com.raldetia.mcaliper.util;

import org.json.JSONArray;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks; null always counts as empty.
 */
public abstract class Is {

    /**
     * Text of only blanks, such as " ", has length 1 and so is not empty here.
     */
    public static boolean empty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean empty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean empty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean empty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean empty(byte[] array) {
        return array == null || array.length == 0;
    }

    public static boolean empty(JSONArray array) {
        return array == null || array.length() == 0;
    }
}
