/*
 * SAX callbacks fill an AirTimeSharingData: each element start clears the shared text buffer,
 * character chunks append to it, and an element end stores the trimmed text in amount or currency
 * by name.
 */
package com.lanvino.common.airtimesharing

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the balance server's answer, `<amount>` and `<currency>` elements (at any depth), into
 * [data]; text is trimmed.
 */
class AirTimeSharingDataHandler(private val data: AirTimeSharingData) : DefaultHandler() {

    private val text = StringBuilder()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        text.setLength(0)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        when (elementName(localName, qName)) {
            "amount" -> data.amount = text.toString().trim()
            "currency" -> data.currency = text.toString().trim()
        }
        text.setLength(0)
    }

    /**
     * Uses the local name when the parser gives one, else the qualified name, lowercased, so
     * <Amount> also matches.
     */
    private fun elementName(localName: String?, qName: String?): String =
            (if (localName.isNullOrEmpty()) qName.orEmpty() else localName).lowercase()
}
