/*
 * Marks one text range as a mention with three spans over it: a color, bold style and a
 * MentionInfo marker.
 */
package com.lanvino.common.controller.im.chatroom

import android.graphics.Typeface
import android.support.annotation.ColorInt
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Adds spans to mentions in span-able text. Spans are bold and colored.
 */
object MentionsSpanner {
    data class MentionInfo(
        val length: Int,
        val wireText: String,
        val otherSpans: List<Any>)

    fun setSpans(spannable: Spannable, @ColorInt spanForeColor: Int, mentionStart: Int, mentionEnd: Int, wireText: String) {
        val colorSpan = ForegroundColorSpan(spanForeColor)
        /**
         * Exclusive flags keep text typed at either edge outside the span.
         */
        spannable.setSpan(colorSpan, mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val boldSpan = StyleSpan(Typeface.BOLD)
        spannable.setSpan(boldSpan, mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        /**
         * The marker stores the range length, wire text and both style spans, so they can be
         * reached from it.
         */
        spannable.setSpan(MentionInfo(mentionEnd - mentionStart, wireText, listOf(colorSpan, boldSpan)), mentionStart, mentionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
