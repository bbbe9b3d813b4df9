/*
 * Prepares the phone numbers a user can pick from for one XMPP buddy. init finds the buddy by its
 * chat participant key in the buddy controller, then stores the key and the buddy's numbers. It
 * returns false with a logged reason when the key is null, no buddy matches or there are no
 * numbers; the last case also posts a toast event.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.xmpp.BareJid
import com.lanvino.voip.R

class ChooseNumberOfXmppBuddyPresenter : AbstractPresenter() {

    // Placeholder key until init() sets the real one
    var buddyKey: XmppChatParticipantKey = XmppChatParticipantKey("invalid account", BareJid.from("a@b.c")!!)
    /**
     * Empty until init finds the buddy; it is replaced even when the result is empty and init
     * returns false.
     */
    var numbers : List<String> = listOf()

    private val buddyController: IBuddyCtrlEvents
        get() = BriaGraph.buddyCtrl

    private val crashlytics: ICrashlytics
        get() = BriaGraph.crashlytics

    private val coordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
        get() = BriaGraph.coordinatedEventAggregatorPublishSide

    fun init(xmppChatParticipantKey: XmppChatParticipantKey?): Boolean {
        if (xmppChatParticipantKey == null) {
            crashlytics.logContextInfo(TAG, "xmppChatParticipantKey is null")
            return false
        }

        val buddy = buddyController.xmppBuddies.firstOrNull { it.key == xmppChatParticipantKey }
        if (buddy == null) {
            crashlytics.logContextInfo(TAG, "buddy not found, key: $xmppChatParticipantKey")
            return false
        }

        // The key is stored before the number check, so a buddy without numbers still updates
        // buddyKey.
        buddyKey = xmppChatParticipantKey
        numbers = getNumbers(buddy)
        if (numbers.isEmpty()) {
            crashlytics.logContextInfo(TAG, "no numbers for buddy")
            val bundle = Bundle().apply {
                putString("SHOW_TOAST_KEY", getString(R.string.tBuddyHasNoNumbers))
            }
            coordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, bundle)
            return false
        }
        return true
    }

    companion object {
        const val TAG = "ChooseNumberOfXmppBuddyPresenter"

        /**
         * Phone-list numbers come first in vCard order, then the softphone if it is not blank;
         * e.g. phones 100 and 200 with softphone "300" give [100, 200, 300], while a blank
         * softphone gives [100, 200]. No vCard gives an empty list, and duplicates are kept.
         */
        fun getNumbers(buddy: XmppBuddy): List<String> {
            val numbers = mutableListOf<String>()
            buddy.vCard?.phoneList?.let { numbers.addAll(it.map { it.number }) }
            buddy.vCard?.softphone?.takeIf { it.isNotBlank() }?.let { numbers.add(it) }
            return numbers
        }
    }
}
