package com.lanvino.common.modules

import java.util.regex.Pattern

/**
 * The app's own calling URIs, "cpctel:<number>" with an optional "?dial" (dial only, do not call):
 * group 1 is the number, group 2 the "?dial".
 */
internal object CpcCallingSchemesPatternProvider : () -> Pattern {
    override fun invoke(): Pattern = Pattern.compile("^cpctel:([^?]+)(\\?dial)?$", Pattern.CASE_INSENSITIVE)
}
