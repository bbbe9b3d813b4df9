/*
 * Dialog screen that lists the actions for one Genband buddy request and sends the chosen one.
 * onCreate subscribes to the presenter before configuring it, so the UPDATE_TITLE event that
 * carries the request's display name reaches onPresenterEvent and sets the title. The recycler
 * view reads the action labels from the presenter's data provider. A tap compares the tapped label
 * with localized strings to pick the response type, hands it to the presenter, and then closes the
 * dialog.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.buddy_request_action_layout)
class GenbandBuddyRequestActionScreen : AbstractScreen<GenbandBuddyRequestActionPresenter>(), OnRecyclerItemClickListener {

    @InjectView(R.id.buddy_request_action_recycler)
    protected var mRecyclerView: RecyclerView? = null

    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null
    private var mAdapter: IconizedListAdapter? = null
    override fun getTitleView(): TextView? = mTitleView

    /**
     * Stays empty until UPDATE_TITLE arrives.
     */
    private var mDisplayName: String = ""

    override fun getTitle(): String? = mDisplayName

    override fun getPresenterClass(): Class<out GenbandBuddyRequestActionPresenter> = GenbandBuddyRequestActionPresenter::class.java

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        // Unsubscribing here stops presenter events from reaching the destroyed screen.
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored.
        if (event.type is GenbandBuddyRequestActionPresenter.Events) {
            when (event.type as GenbandBuddyRequestActionPresenter.Events) {
                GenbandBuddyRequestActionPresenter.Events.UPDATE_TITLE -> {
                    mDisplayName = event.data as String
                    mTitleView?.text = mDisplayName
                }
            }
        }
    }

    private fun setupAdapter() {
        // The adapter reads items through the presenter's provider and does not hold a copy of
        // them.
        mAdapter = IconizedListAdapter(mRecyclerView)
        mAdapter!!.setDataProvider(presenter.requestActionDataProvider)
        mAdapter!!.setOnItemClickListener(this)
        mRecyclerView?.setLayoutManager(LinearLayoutManager(activity))
        mRecyclerView?.setAdapter(mAdapter)
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Subscribing has to come first, because setConfiguration fires the title event at once.
        presenter.subscribe(this)
        presenter.setConfiguration(icicle)
        // The action list is filled before the adapter is attached, so the first layout already
        // shows all four actions.
        presenter.initData()
        setupAdapter()
        // The labels must be loaded before the first tap, because onItemClick reads these lateinit
        // fields.
        initStringsValue()
    }

    override fun onItemClick(item: View?, index: Int) {
        // The action is found by its visible label, not by its position. For example, tapping the
        // "Decline" row sends Decline.
        val itemName = presenter.requestActionDataProvider.getItemAt(index).name
        val request = presenter.buddyRequest
        when (itemName) {
            APPROVE ->
                presenter.handleFriendRequestResponse(request, IBuddyRequest.EGenbandResponseType.Approve)
            APPROVE_ADD_AS_FRIEND -> // Add the buddy's address to addressbook
                presenter.handleFriendRequestResponse(request, IBuddyRequest.EGenbandResponseType.ApproveAndAdd)
            DECLINE -> presenter.handleFriendRequestResponse(request, IBuddyRequest.EGenbandResponseType.Decline)
            SHOW_OFFLINE -> presenter.handleFriendRequestResponse(request, IBuddyRequest.EGenbandResponseType.ShowOffline)
        }
        dismissScreenHolderDialog()
    }

    /* LOCALIZATION */
    private lateinit var APPROVE: String
    /**
     * These come from the same string resources the presenter uses for its labels, which is what
     * lets onItemClick compare them with equals.
     */
    private lateinit var APPROVE_ADD_AS_FRIEND: String
    private lateinit var DECLINE: String
    private lateinit var SHOW_OFFLINE: String

    fun initStringsValue() {
        APPROVE = getString(R.string.tApprove)
        APPROVE_ADD_AS_FRIEND = getString(R.string.tApproveAndAdd)
        DECLINE = getString(R.string.tDecline)
        SHOW_OFFLINE = getString(R.string.tShowOffline)
    }
}
