/*
 * Maps each data form field type to a fixed integer code, zero through nine.
 */
package com.lanvino.common.controller.im.chatroom

enum class XmppDatFormFieldTypes(val value: Int) {
    BOOLEAN(0),
    FIXED(1),
    HIDDEN(2),
    JID_MULTI(3),
    JID_SINGLE(4),
    LIST_MULTI(5),
    LIST_SINGLE(6),
    TEXT_MULTI(7),
    TEXT_PRIVATE(8),
    TEXT_SINGLE(9)
}
