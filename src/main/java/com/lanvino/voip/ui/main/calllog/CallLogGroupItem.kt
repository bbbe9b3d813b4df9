package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType

/**
 * Consecutive calls with one party on one account. The group stands for its first (newest) call;
 * [items] holds every call of the group, that one included.
 *
 * @param contactId the id of the local contact with this number, [XMPP_BUDDY_CONTACT_ID] for an
 * XMPP buddy with it, empty for neither
 */
class CallLogGroupItem(entity: CallLogEntity, val displayName: String?, val contactId: String) : CallLogItemModel(entity) {
    override val isGroup: Boolean
        get() = true

    val accountId get() = entity.accountId
    val number get() = entity.number
    val accountDomain get() = entity.accountDomain
    val hostedCollab get() = entity.hostedCollab

    var isExpanded = false
    var isSelected = false

    /** The call types shown as icons, newest first. */
    val callTypes: MutableList<CallType> = mutableListOf(entity.callType)
    val items: MutableList<CallLogItemModel> = mutableListOf()

    companion object {
        const val XMPP_BUDDY_CONTACT_ID = "-5"
    }
}
