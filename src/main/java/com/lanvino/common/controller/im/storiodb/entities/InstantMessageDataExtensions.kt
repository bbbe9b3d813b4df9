package com.lanvino.common.controller.im.storiodb.entities

import java.io.File

/**
 * A file or image transfer rather than a text message: its status carries a transfer prefix.
 */
val InstantMessageData.isTransfer: Boolean
    get() = InstantMessageData.getStatusPrefix(status) != 0

/**
 * A transfer can be forwarded once its file is on this device.
 */
fun isTransferValidForForwarding(message: InstantMessageData): Boolean =
        message.isTransfer && !message.filePath.isNullOrEmpty() && File(message.filePath).exists()
