/*
 * Gson helper that parses a JSON array into a list, using the array class to carry the element
 * type at run time.
 */
package org.kp.kpnetworking.utils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonParser {

    /**
     * Parses a JSON array into a mutable list of the array's element type; text that holds no
     * array gives null.
     */
    public static <T> List<T> convertJsonStringToList(String json, Class<T[]> arrayClass) {
        T[] items = new Gson().fromJson(json, arrayClass);
        // Arrays.asList returns a fixed-size view, so the items are copied into an ArrayList to
        // allow adds and removes.
        return items == null ? null : new ArrayList<>(Arrays.asList(items));
    }
}
