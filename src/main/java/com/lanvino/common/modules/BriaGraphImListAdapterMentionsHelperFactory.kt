/*
 * Builds the IM list mentions helper from the buddy controller and buddy observable; it is not
 * registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper

internal object BriaGraphImListAdapterMentionsHelperFactory : () -> ImListAdapterMentionsHelper {
    override fun invoke() = ImListAdapterMentionsHelper(
        BriaGraph.buddyCtrl,
        BriaGraph.buddyObservable
    )
}
