package com.lanvino.common.util.kotlin

/**
 * Kotlin's collection functions for Java callers. Each list returned is a new mutable list.
 */
object ListUtils {

    @JvmStatic
    fun <T> firstOrNull(items: Iterable<T>, predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)

    @JvmStatic
    fun <T> filter(items: Iterable<T>, predicate: (T) -> Boolean): MutableList<T> = items.filterTo(ArrayList(), predicate)

    @JvmStatic
    fun <T, R> map(items: Iterable<T>, transform: (T) -> R): MutableList<R> = items.mapTo(ArrayList(), transform)

    @JvmStatic
    fun <T> copy(items: Iterable<T>): MutableList<T> = items.toMutableList()
}
