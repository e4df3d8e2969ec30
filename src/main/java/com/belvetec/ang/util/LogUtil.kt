/*
 * Writes warnings and errors to the Android log under the caller's tag.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
