/*
 * Makes a new AndroidSoundInfo on each call, with no arguments.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.AndroidSoundInfo

internal object AndroidSoundInfoProvider : () -> AndroidSoundInfo {
    override fun invoke() = AndroidSoundInfo()
}
