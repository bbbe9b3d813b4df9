/*
 * Returns a recursive text dump of an object in debug builds, and an empty string in other builds.
 */
package com.lanvino.common.util

import com.lanvino.common.BuildConfig

fun dumpToString(obj: Any?): String = when {
    BuildConfig.DEBUG -> {
        val stringBuilder = StringBuilder()
        (DumpToStringLambda(stringBuilder))(obj, 0)
        stringBuilder.toString()
    }
    else -> ""
}
