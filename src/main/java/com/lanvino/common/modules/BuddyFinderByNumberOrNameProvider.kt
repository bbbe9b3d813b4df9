/*
 * Builds a BuddyFinderByNumberOrName that is handed BuddyBuddiesSupplier rather than a fixed buddy
 * collection.
 */
package com.lanvino.common.modules

import com.lanvino.common.buddy.BuddyFinderByNumberOrName

internal object BuddyFinderByNumberOrNameProvider : () -> BuddyFinderByNumberOrName {
    override fun invoke() = BuddyFinderByNumberOrName(BuddyBuddiesSupplier)
}
