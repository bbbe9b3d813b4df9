package com.lanvino.common.validation

import kotlin.reflect.KProperty1

/**
 * One rule broken by a field of an object of type T, with the message for the user.
 */
data class ValidationFailure<T>(val property: KProperty1<T, *>, val message: String)
