package com.lanvino.common.util

import com.lanvino.common.BuildConfig

/**
 * Release builds always return an empty string, so callers must not depend on the text.
 */
fun Any?.dumpToString(): String = when {
    BuildConfig.DEBUG -> {
        val stringBuilder = StringBuilder()
        (DumpToStringLambda(stringBuilder))(this, 0)
        stringBuilder.toString()
    }
    else -> ""
}
