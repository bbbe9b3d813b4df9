package com.lanvino.common.uiframework.helpers

/**
 * The app's launcher shortcuts: rebuilt on update, removed on destroy.
 */
interface IBriaShortcutManager {

    fun update()

    fun destroy()
}
