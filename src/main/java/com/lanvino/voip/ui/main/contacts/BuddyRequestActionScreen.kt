/*
 * Shows a dialog listing the actions for one buddy request and sends the one the user picks.
 * onCreate subscribes to the presenter before setConfiguration, so the UPDATE_TITLE event it fires
 * reaches onPresenterEvent. It then fills the presenter's list before the adapter is attached and
 * loads the localized labels used to tell which row was clicked. The dialog closes after any
 * click.
 */
package com.lanvino.voip.ui.main.contacts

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
import com.lanvino.voip.ui.main.contacts.BuddyRequestActionPresenter.Events

@Layout(R.layout.buddy_request_action_layout)
class BuddyRequestActionScreen : AbstractScreen<BuddyRequestActionPresenter>(), OnRecyclerItemClickListener {

    private var mAdapter: IconizedListAdapter? = null

    @InjectView(R.id.buddy_request_action_recycler)
    protected var mRecyclerView: RecyclerView? = null

    @InjectView(R.id.dialog_screen_title)
    private var mTitleView: TextView? = null
    /**
     * Starts empty, so getTitle has a value before UPDATE_TITLE arrives.
     */
    private var mDisplayName: String? = null
    /**
     * Localized labels compared against the clicked item's name; initStringsValue sets them and
     * must run before the first click.
     */
    private lateinit var ACCEPT: String
    private lateinit var DECLINE: String
    private lateinit var IGNORE: String

    init {
        mDisplayName = ""
    }

    override fun getTitleView(): TextView? {
        return mTitleView
    }

    override fun getPresenterClass(): Class<out BuddyRequestActionPresenter> {
        return BuddyRequestActionPresenter::class.java
    }

    override fun getTitle(): String? {
        return mDisplayName
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type is Events) {
            // Only UPDATE_TITLE is handled; it keeps the name for getTitle and shows it in the
            // title view if one was injected.
            when (event.type as Events) {
                Events.UPDATE_TITLE -> {
                    mDisplayName = event.data as String
                    mTitleView?.text = mDisplayName
                }
                else -> {
                }
            }
        }
    }

    /**
     * Unsubscribes after the base teardown, so this screen no longer receives presenter events.
     */
    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        presenter.unsubscribe()
    }

    /**
     * Connects the presenter's data provider to the recycler as a vertical list with icons, with
     * this screen receiving item clicks.
     */
    private fun setupAdapter() {
        mAdapter = IconizedListAdapter(mRecyclerView)
        mAdapter!!.setDataProvider(presenter.requestActionDataProvider)
        mAdapter!!.setShowIcons(true)
        mAdapter!!.setOnItemClickListener(this)
        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        mRecyclerView?.adapter = mAdapter
    }

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        presenter.subscribe(this)
        presenter.setConfiguration(args)
        presenter.initData()
        setupAdapter()
        initStringsValue()
    }

    /**
     * Matches by label, not by index; e.g. the row labelled with tDecline sends Block. A name that
     * matches no label sends nothing but still closes the dialog.
     */
    override fun onItemClick(item: View?, index: Int) {
        val action = presenter.requestActionDataProvider.getItemAt(index).name
        val request = presenter.buddyRequest
        if (action == ACCEPT) {
            presenter.handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Accept)
        } else if (action == DECLINE) {
            presenter.handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Block)
        } else if (action == IGNORE) {
            presenter.handleRequestResponse(request, IBuddyRequest.EXmppResponseType.Ignore)
        }
        dismissScreenHolderDialog()
    }

    fun initStringsValue() {
        ACCEPT = getString(R.string.tAccept)
        DECLINE = getString(R.string.tDecline)
        IGNORE = getString(R.string.tIgnore)
    }
}
