/*
 * Wraps another Throwable consumer: a CollabAccountException is printed and goes no further, and
 * any other throwable is passed to the wrapped handler, or dropped if there is none.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import io.reactivex.functions.Consumer

internal class CollabExceptionFilter<T> constructor(private val originalHandler: Consumer<Throwable>?) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        if (throwable is CollabAccountException) {
            println("Unhandled RxJava exception: $throwable")
        }
        else originalHandler?.accept(throwable)
    }
}
