package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.buddy.XmppBuddyObservables
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import io.reactivex.disposables.Disposable

/**
 * Backs the screen that adds an XMPP buddy to the account named by KEY_ACCOUNT_NICKNAME; the
 * outcome reaches the screen as an [AddBuddyResult].
 */
class XmppBuddyAddPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ADD_RESULT
    }

    private var mAccountNickname: String? = null
    private var mNewBuddy: Disposable? = null

    fun setConfiguration(args: Bundle?) {
        mAccountNickname = args?.getString("KEY_ACCOUNT_NICKNAME")
    }

    /**
     * A refusal is reported at once; a success once the roster holds the new buddy, which the
     * result carries.
     */
    fun addBuddy(address: String, displayName: String) {
        val account = mControllers.accounts.getAccountByNickname(mAccountNickname)
        if (account == null) {
            firePresenterEvent(Events.ADD_RESULT, failure(AddNewXmppBuddyResult.AccountNotFound))
            return
        }
        dispose(mNewBuddy)
        // An address typed without a domain is added with the account's domain.
        mNewBuddy = XmppBuddyObservables.newBuddyObservable
            .filter { it.key.accountIdentifier == account.identifier && (it.imAddress == address || it.imAddress.startsWith("$address@")) }
            .firstElement()
            .subscribe { firePresenterEvent(Events.ADD_RESULT, AddBuddySuccess(it)) }
        val result = mControllers.buddy.addXmppBuddy(account, address, displayName)
        if (result != AddNewXmppBuddyResult.OK) {
            dispose(mNewBuddy)
            firePresenterEvent(Events.ADD_RESULT, failure(result))
        }
    }

    private fun failure(result: AddNewXmppBuddyResult) = AddBuddyFailure(
        when (result) {
            AddNewXmppBuddyResult.AccountNotFound -> R.string.tAccountNotFound
            AddNewXmppBuddyResult.AccountNotRegistered -> R.string.tAccountNotRegistered
            AddNewXmppBuddyResult.InvalidJid -> R.string.tInvalidBuddyAddress
            AddNewXmppBuddyResult.BuddyAlreadyExists -> R.string.tBuddyAlreadyExists
            else -> R.string.tAddXMPPBuddyFailure
        })

    override fun onDestroy() {
        dispose(mNewBuddy)
        super.onDestroy()
    }
}
