/*
 * Kotlin helper that Java sees as a static method of the shared CommonHelpers facade class.
 */
@file:JvmName("CommonHelpers")
@file:JvmMultifileClass

package app.text.util

/**
 * If key1 equals key2, value2 replaces value1 and the map holds one entry.
 */
fun createMap(key1: String, value1: String, key2: String, value2: String): HashMap<String, String> {
    return hashMapOf(key1 to value1, key2 to value2)
}
