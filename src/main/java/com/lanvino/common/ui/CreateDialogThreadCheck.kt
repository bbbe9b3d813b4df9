package com.lanvino.common.ui

import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug

/**
 * Dialogs must be made on the main thread; a dialog made elsewhere is reported.
 */
object CreateDialogThreadCheck {

    private const val TAG = "CreateDialogThreadCheck"

    fun check() {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Dialog created on ${Thread.currentThread().name}, not on the main thread")
        }
    }
}
