/*
 * SAX handler that turns stored XML into JoinedRoomData objects. startElement pushes every tag
 * name and opens a new object for each room element. characters writes text into the open object's
 * field, chosen by the innermost tag. endElement closes a room and appends it to joinedRooms.
 * textBuffer gathers the current element's text because SAX may deliver it in several pieces.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.util.Log

import java.util.Stack

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class XMPPDataStorageXmlHandler : DefaultHandler() {

    /**
     * Names of the open elements. The top entry decides which field the text goes to.
     */
    private val elementStack = Stack<String>()
    /**
     * Rooms under construction. Text that arrives while no room is open is ignored.
     */
    private val objectStack = Stack<Any>()
    private val textBuffer = StringBuilder()

    /**
     * Filled in document order as each room element closes. Read it after parsing ends.
     */
    val joinedRooms = mutableListOf<JoinedRoomData>()

    companion object {
        const val ROOM_KEY = "room"
        const val TAG = "XMPPDataStorageXmlHandler"
    }

    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        elementStack.push(qName)
        // Cleared so that the new element's text does not join the previous element's text.
        textBuffer.setLength(0)
        when (qName) {
            ROOM_KEY -> {
                val data = JoinedRoomData()
                objectStack.push(data)
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        elementStack.pop()
        // Also cleared at each closing tag, so text that follows a child's end tag starts a fresh
        // buffer.
        textBuffer.setLength(0)
        when (qName) {
            ROOM_KEY -> {
                // The cast holds because only room elements push onto objectStack.
                val pop = objectStack.pop()
                joinedRooms.add(pop as JoinedRoomData)
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (objectStack.empty())
            return
        val currentObj = objectStack.peek() as JoinedRoomData
        val value = String(ch, start, length)
        textBuffer.append(value)

        when (currentElement()) {
            // String fields append each chunk, because characters may be called more than once for
            // one element.
            JoinRoomStorageField.ROOM_ID.xmlTag -> currentObj.roomId += value
            JoinRoomStorageField.ROOM_CREATOR.xmlTag -> currentObj.roomCreator += value
            JoinRoomStorageField.JOIN_TIME.xmlTag -> {
                try {
                    // Numbers are parsed from the text gathered so far for the element. A bad
                    // value is logged and stored as 0.
                    currentObj.joinTime = textBuffer.toString().toLong()
                } catch (e: Exception) {
                    Log.e(TAG, "Trouble Parsing jointime value: $textBuffer")
                    currentObj.joinTime = 0
                }
            }
            JoinRoomStorageField.LAST_VIEWED.xmlTag -> {
                try {
                    currentObj.lastViewed = textBuffer.toString().toLong()
                } catch (e: Exception) {
                    Log.e(TAG, "Trouble Parsing lastViewed value: $textBuffer")
                    currentObj.lastViewed = 0
                }
            }
            JoinRoomStorageField.ROOM_NAME.xmlTag -> currentObj.roomName += value
            // Assigned from the text gathered so far, so a split id is kept whole.
            JoinRoomStorageField.LAST_VIEWED_ID.xmlTag -> currentObj.lastViewedMsgId = textBuffer.toString()
            else -> {
                // Unknown tags are kept by name so their values are not lost. The text gathered
                // so far for the element is stored.
                currentObj.undefinedElements[currentElement()] = textBuffer.toString()
            }
        }
    }

    /**
     * Name of the innermost open tag.
     */
    private fun currentElement() = elementStack.peek()
}
