/*
 * Right-aligns text to width 4 and appends a bar, so "7" becomes "   7|".
 */
package com.lanvino.common.modules

internal object DumpInstrumentationPadNarrow : (String) -> String {
    override fun invoke(text: String): String {
        return "${text.padStart(4)}|"
    }
}
