/*
 * Reads a raw resource fully into a String as UTF-8, and use closes the reader afterwards.
 */
package org.kp.mdk.kpconsumerauth.util

import android.content.Context
import kotlin.io.use

object LoadRawHTMLResource {

    fun loadStaticContentFromFileID(context : Context, file: Int)  : String {
        return context.resources.openRawResource(file).bufferedReader().use { it.readText() }
    }
}
