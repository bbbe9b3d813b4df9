/*
 * Returns a newly constructed XmppVCardEventAggregator, taking no arguments, on every invoke.
 */
package com.lanvino.common.modules

import com.lanvino.common.xmpp.XmppVCardEventAggregator

internal object BriaGraphXmppVCardEventAggregator : () -> XmppVCardEventAggregator {
    override fun invoke() = XmppVCardEventAggregator()
}
