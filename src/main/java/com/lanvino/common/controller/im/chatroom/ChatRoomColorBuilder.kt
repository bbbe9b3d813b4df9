/*
 * Turns a string into a stable opaque ARGB color. Salted hashes of the string pick lightness
 * 60-80, chroma 30-80 and hue 0-360, which then go from LCH to Lab to XYZ to clamped 0-255 RGB
 * before packing. The object holds only constants, so equal strings always give equal colors.
 */
package com.lanvino.common.controller.im.chatroom

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

object ChatRoomColorBuilder {
    const val TAG = "ChatRoomColorBuilder"

    // Reference white point
    private const val Xn = 0.95047
    private const val Yn = 1
    private const val Zn = 1.08883

    private const val t0 = 0.137931034
    private const val t1 = 0.206896552
    private const val t2 = 0.12841855

    /**
     * Polynomial hash with multiplier 31, accumulated in a Long and then cut to its low 32 bits;
     * for example "ab" gives 31*97+98 = 3105.
     */
    private  fun getHashCode(s:String):Int{
        var h:Long = 0;
        val len = s.length;

        for (i in 0 until len) {
            h = (31 * h + s.codePointAt (i));
        }

        return h.toInt();
    }

    private fun getIntInRangeFromHash (string:String, min: Int, max: Int): Double {
        // Scales the absolute hash to a 0..1 fraction of Int.MAX_VALUE, stretches it over
        // max-min+1 steps and floors it; for example, a fraction of 0.5 over 60..80 gives
        // floor(10.5)+60 = 70.
        return Math.floor((Math.abs (getHashCode (string)) / java.lang.Integer.MAX_VALUE.toDouble()) * (max - min + 1)) + min;
    }

    /**
     * The distinct suffixes make the three components come from unrelated hashes of the same
     * string.
     */
    fun getColorFromString (s:String):Int {
        // derive a stable, preferably nice looking color from the string
        val l =
            getIntInRangeFromHash(
                "${s}lumina", 60, 80
            ); // high-mid light
        val c = getIntInRangeFromHash(
                "${s}saturm", 30, 80
            ); // mid-high saturation
        val h = getIntInRangeFromHash(
                "${s}hubris", 0, 360
            ); // 0-360 degrees of hue.
        return lch2Rgb (l, c, h);
    }

    private fun lch2Rgb (l:Double, c:Double, h:Double):Int {
        val v = lab2Rgb (lch2Lab (Triple(l, c, h)))
        val r = Math.round(v.first)
        val g = Math.round(v.second)
        val b = Math.round(v.third)
        // The channels were already clamped to 0..255, so each fits its own byte beside the 0xFF
        // alpha.
        return (0xFF shl 24) or (r.toInt() shl 16) or (g.toInt() shl 8) or b.toInt()
    }

    /**
     * Polar to rectangular: hue 0 puts all chroma into a, and hue 90 puts it almost entirely into
     * b.
     */
    private fun lch2Lab (lch:Triple<Double,Double,Double>):Triple<Double, Double, Double> {
        val h = Math.toRadians(lch.third)
        return Triple(lch.first, cos(h) * lch.second, sin(h) * lch.second)
    }

    private fun lab2Rgb(lab: Triple<Double, Double, Double>): Triple<Double, Double, Double> {
        val y = (lab.first + 16) / 116f
        val x = y + if (lab.second == 0.0) 0.0 else lab.second / 500.0
        val z = y - if (lab.third == 0.0) 0.0 else lab.third / 200.0

        val yr = Yn * labXyz(y)
        val xr = Xn * labXyz(x)
        val zr = Zn * labXyz(z)

        val r = xyzRgb(3.2404542 * xr - 1.5371385 * yr - 0.4985314 * zr)
        val g = xyzRgb(-0.9692660 * xr + 1.8760108 * yr + 0.0415560 * zr)
        val b = xyzRgb(0.0556434 * xr - 0.2040259 * yr + 1.0572252 * zr)

        return Triple(max(min(r, 255.0), 0.0), max(min(g, 255.0), 0.0), max(min(b, 255.0), 0.0))
    }

    private fun xyzRgb(r: Double): Double {
        return 255 * (if (r <= 0.00304) 12.92 * r else 1.055 * r.pow((1 / 2.4)) - 0.055)
    }

    private fun labXyz(t: Double): Double {
        return if (t > t1) t * t * t else t2 * (t - t0)
    }
}
