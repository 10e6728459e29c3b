/*
 * Declares an empty final class with no fields or methods.
 */
package com.adobe.marketing.mobile;

public final class GriffonIOUtils {
}
