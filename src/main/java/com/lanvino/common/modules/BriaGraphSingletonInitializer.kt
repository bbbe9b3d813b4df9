/*
 * Wraps an initializer so each call runs it inside BriaGraph.recordExecutionTime; nothing is
 * cached here.
 */
package com.lanvino.common.modules

internal class BriaGraphSingletonInitializer<T : Any>(private val initializer: () -> T) : () -> T {
    override fun invoke(): T {
        return BriaGraph.recordExecutionTime<T> { this.initializer() }
    }
}
