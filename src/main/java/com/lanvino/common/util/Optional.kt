/*
 * Wraps a value that may be absent and keeps a present value apart from a missing one. The
 * constructor is private, so instances come only from the companion factories: fromNullable,
 * strict and missing. value throws when the value is missing, while asNullable returns null.
 */
package com.lanvino.common.util

class Optional<T> {
    private val mInnerValue: T?

    val value: T
        get() {
            if (!hasValue) {
                throw IllegalStateException()
            }
            // The !! cannot fail, because each factory that sets hasValue to true passes a
            // non-null value.
            return mInnerValue!!
        }

    val hasValue: Boolean

    private constructor(value: T?, hasValue: Boolean) {
        this.mInnerValue = value
        this.hasValue = hasValue
    }

    fun asNullable(): T? {
        return mInnerValue
    }

    override fun toString(): String {
        return if (hasValue) mInnerValue.toString() else "missing"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Optional<*>

        // Two missing Optionals are equal, since both hold null.
        if (hasValue != other.hasValue) return false
        return mInnerValue == other.mInnerValue
    }

    override fun hashCode(): Int {
        // A missing Optional hashes to 0, which keeps hashCode consistent with equals.
        return mInnerValue?.hashCode() ?: 0
    }

    companion object {
        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> {
             if (value == null) {
                 return Optional(null, false)
             }
            return Optional(value, true)
        }

        @JvmStatic
        fun <T: Any> strict(value: T): Optional<T> {
            return Optional(value, true)
        }

        @JvmStatic
        fun <T> missing(): Optional<T> {
             return Optional(null, false)
        }
    }

}
