// Stand-in for Anko 0.10 commons Logging.kt (AnkoLogger and its log extensions), writing through android.util.Log.
@file:JvmName("Logging")
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = getTag(javaClass)
}

fun AnkoLogger.verbose(message: Any?, thr: Throwable? = null) {
    log(this, message, thr, Log.VERBOSE)
}

fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) {
    log(this, message, thr, Log.DEBUG)
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    log(this, message, thr, Log.INFO)
}

fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) {
    log(this, message, thr, Log.WARN)
}

fun AnkoLogger.error(message: Any?, thr: Throwable? = null) {
    log(this, message, thr, Log.ERROR)
}

private fun log(logger: AnkoLogger, message: Any?, thr: Throwable?, level: Int) {
    val tag = logger.loggerTag
    if (Log.isLoggable(tag, level)) {
        val text = message?.toString() ?: "null"
        when (level) {
            Log.VERBOSE -> if (thr != null) Log.v(tag, text, thr) else Log.v(tag, text)
            Log.DEBUG -> if (thr != null) Log.d(tag, text, thr) else Log.d(tag, text)
            Log.INFO -> if (thr != null) Log.i(tag, text, thr) else Log.i(tag, text)
            Log.WARN -> if (thr != null) Log.w(tag, text, thr) else Log.w(tag, text)
            else -> if (thr != null) Log.e(tag, text, thr) else Log.e(tag, text)
        }
    }
}

// Log tags may be at most 23 characters long.
private fun getTag(clazz: Class<*>): String {
    val tag = clazz.simpleName
    return if (tag.length <= 23) tag else tag.substring(0, 23)
}
