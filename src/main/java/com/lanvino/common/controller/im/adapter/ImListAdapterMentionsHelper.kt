package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.util.IObservable

/**
 * What the message list needs to show @mentions of room members with their buddy names.
 */
class ImListAdapterMentionsHelper(val buddyCtrl: IBuddyCtrlEvents, val buddyObservable: IObservable<IBuddyCtrlObserver>)
