package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * The transfer kind of a list item's status (see InstantMessageData.getStatusPrefix).
 */
fun MessageListItemData.getStatusPrefix(): Int = InstantMessageData.getStatusPrefix(status)

/**
 * A local note that someone joined or left, which the message list leaves out.
 */
fun MessageListItemData.isJoinedLeavedLocalMessage(): Boolean = isLocal() && ImHelper.isJoinedOrLeftNote(context, message)
