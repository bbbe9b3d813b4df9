/*
 * Creates a new DraftInstantMessages with no dependencies on each call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.DraftInstantMessages

internal object DraftInstantMessagesProvider : () -> DraftInstantMessages {
    override fun invoke() = DraftInstantMessages()
}
