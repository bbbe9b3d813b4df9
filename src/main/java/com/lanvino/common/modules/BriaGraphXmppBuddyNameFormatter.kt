/*
 * Builds a new XmppBuddyNameFormatter from BriaGraph.settings every time it is invoked.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter

internal object BriaGraphXmppBuddyNameFormatter : () -> XmppBuddyNameFormatter {
    override fun invoke() = XmppBuddyNameFormatter(BriaGraph.settings)
}
