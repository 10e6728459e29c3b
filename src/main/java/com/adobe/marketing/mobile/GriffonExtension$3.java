/*
 * Map built with one entry that holds the given map, kept in a, under "state.data".
 */
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

public class GriffonExtension$3
extends HashMap<String, Object> {
    public final Map a;

    public GriffonExtension$3(GriffonExtension griffonExtension, Map map) {
        this.a = map;
        this.put("state.data", this.a);
    }
}
