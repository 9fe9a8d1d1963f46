/*
 * Static null-tolerant helpers for strings, arrays, lists and map entries looked up by position.
 */
package com.raltelor.medpulse.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class Extensions {

    /**
     * Copies the entry set into a new array on each call and picks the entry at index in the map's
     * iteration order; a null map or an index out of range, e.g. index 3 on a map of size 3, gives
     * null.
     */
    public static <V> Map.Entry<String, V> getSafeContainsPosition(Map<String, V> map, int index){
        Map.Entry<String, V> value = null;
        if(index >= 0 && map != null && map.size() > index) {
            Map.Entry<String, V>[] entryArray = map.entrySet().toArray(new Map.Entry[map.size()]);
            if (entryArray != null) {
                value = entryArray[index];
            }
        }
        return value;
    }

    /**
     * Checks if a string is NULL or empty.
     */
    public static boolean IsNullOrEmpty(String string){
        return string == null || string.isEmpty();
    }

    public static boolean contains(int[] array, int key) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == key) {
                return true;
            }
        }
        return false;
    }

    public static <T> boolean contains(T[] list, T value){
        // Compares with equals through a fixed-size list view of the array, so a null value
        // matches a null element.
        return Arrays.asList(list).contains(value);
    }

    public static <T> boolean IsListNullOrEmpty(ArrayList<T> list){
        if(list == null)
            return true;

        return (list.size() <= 0);
    }
}
