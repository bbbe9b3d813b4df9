/*
 * Right-aligns text to width 35 and appends '|'; text of 35 or more characters gets no padding.
 */
package com.lanvino.common.modules

internal object DumpInstrumentationPadWide : (String) -> String {
    override fun invoke(text: String): String {
        return "${text.padStart(35)}|"
    }
}
