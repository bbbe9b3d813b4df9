/*
 * Returns a newly constructed XmppRosterEventAggregator, taking no arguments, on every invoke.
 */
package com.lanvino.common.modules

import com.lanvino.common.xmpp.XmppRosterEventAggregator

internal object BriaGraphXmppRosterEventAggregator : () -> XmppRosterEventAggregator {
    override fun invoke() = XmppRosterEventAggregator()
}
