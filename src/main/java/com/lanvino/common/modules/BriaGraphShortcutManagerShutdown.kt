package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.BriaShortcutManager

/**
 * Shutdown hook for the shortcut manager, paired with its factory through registerForShutdown.
 */
internal object BriaGraphShortcutManagerShutdown : (BriaShortcutManager) -> Unit {
    override fun invoke(it: BriaShortcutManager) {
        it.destroy()
    }
}
