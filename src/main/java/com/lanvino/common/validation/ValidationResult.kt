package com.lanvino.common.validation

/**
 * Every rule broken by an object of type T; empty when it is valid.
 */
data class ValidationResult<T>(val failures: List<ValidationFailure<T>>)
