/*
 * Stand-in for the Adobe Mobile SDK (ACP 1.x, not served by any registry): only the members that
 * the project's own code calls. It sends nothing; calls are written to the Android log.
 */
package com.adobe.marketing.mobile;

public class Lifecycle {
    /**
     * Registers nothing, where the SDK's registerExtension registers Lifecycle with Mobile Core.
     */
    public static void registerExtension() { }
}
