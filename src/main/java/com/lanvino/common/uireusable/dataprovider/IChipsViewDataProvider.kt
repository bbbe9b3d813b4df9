package com.lanvino.common.uireusable.dataprovider

/**
 * Finds the item that a chip stands for by the item's unique identifier.
 */
interface IChipsViewDataProvider<T> {
    fun getItemById(id: String): T?
}
