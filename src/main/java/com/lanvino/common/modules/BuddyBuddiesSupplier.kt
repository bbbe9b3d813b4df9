/*
 * Exposes the buddy controller's allBuddies as a JavaSupplier and reads it afresh on each get
 * call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.javashims.JavaSupplier

internal object BuddyBuddiesSupplier : JavaSupplier<Collection<Buddy>> {
    override fun get(): Collection<Buddy> = BriaGraph.buddyCtrl.allBuddies
}
