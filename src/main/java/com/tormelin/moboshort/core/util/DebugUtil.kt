/*
 * Turns a throwable's stack trace into a string, using an empty string for null or on failure.
 */
package com.tormelin.moboshort.core.util

import java.io.PrintWriter
import java.io.StringWriter

object DebugUtil {

    fun getStackTraceString(tr: Throwable?): String {
        if (tr == null) {
            return ""
        }
        try {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            // The trace is written into an in-memory `StringWriter` through a `PrintWriter`, then
            // flushed so all of it is captured.
            tr.printStackTrace(pw)
            pw.flush()
            return sw.toString()
        } catch (e: Exception) {
        }
        return ""
    }
}
