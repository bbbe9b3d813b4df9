package com.lanvino.common.modules

// Renders the value as a bar of '*' characters, scaled by the given factor.
internal class DumpInstrumentationBar(private val scale: Double) : (Long) -> String {
    /**
     * Truncates value * scale; zero or negative yields "", e.g. 25 at 0.2 gives "*****".
     */
    override fun invoke(value: Long): String {
        return (1..(value * scale).toInt()).map { "*" }.fold("") { s, n -> s + n }
    }
}
