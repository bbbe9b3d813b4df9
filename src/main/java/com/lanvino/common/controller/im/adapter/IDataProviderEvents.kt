/*
 * Load progress callbacks; the file picker adapter calls only onListLoaded, with the item count.
 */
package com.lanvino.common.controller.im.adapter

interface IDataProviderEvents {
    fun onListLoaded(size : Int);
    fun onListLoading();
}
