/*
 * Sizes a span exactly to its measured text and paints a filled rounded rectangle behind it, then
 * the text. Both colours and the radius are resolved once, when the span is built.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.style.ReplacementSpan

/**
 * Draws its text on a rounded rectangle of the background colour, in the text colour (a "chip",
 * as for the participants of a conversation).
 */
class RoundedBackgroundSpan(context: Context, @ColorRes backgroundColor: Int, @ColorRes textColor: Int) : ReplacementSpan() {

    private val backgroundColor = ContextCompat.getColor(context, backgroundColor)
    private val textColor = ContextCompat.getColor(context, textColor)
    /**
     * 8 dp in pixels; at density 2 the radius is 16 px.
     */
    private val cornerRadius = 8 * context.resources.displayMetrics.density

    /**
     * Width is the rounded measured width, with no padding. The font metrics are left untouched,
     * so the line height stays as it is.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            Math.round(paint.measureText(text, start, end))

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The rectangle spans the line from top to bottom and is exactly as wide as the text.
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end), bottom.toFloat())
        paint.color = backgroundColor
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // This changes the caller's shared paint, which is left set to the text colour after
        // drawing.
        paint.color = textColor
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}
