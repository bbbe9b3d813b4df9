/*
 * Shows the chat rooms the user can pick and join, with JoinRoomPresenter supplying the data
 * provider, settings, adapter state, filtering and list reloads. onCreate subscribes the screen to
 * the presenter, builds a multi-select adapter, restores the saved search, adapter and scroll
 * state, and wires the search box and pull-to-refresh. Presenter events then switch between the
 * list and an info text, or navigate away. The add menu item publishes the selected room ids as
 * the screen's result. onDestroy unsubscribes and clears pending refresh timers, and it destroys
 * the presenter only when the screen is finishing.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

@Menu(R.menu.join_room_menu)
@Layout(R.layout.join_room_screen)
class JoinRoomScreen : AbstractScreen<JoinRoomPresenter>(), OnRecyclerItemClickListener {

    companion object {
        private const val TAG = "JoinRoomScreen"

        // constants
        private const val ADAPTER_STATE = "ADAPTER_STATE"
        private const val KEY_LINEAR_LAYOUT_STATE = "LINEAR_LAYOUT_STATE"
        /**
         * Key for the search view's saved bundle. It is written in onSaveState and read in
         * restoreState.
         */
        private val SEARCH_STATE = "JOIN_ROOM_SCREEN_SEARCH_STATE"

        /**
         * Key under which the selected room ids are published as a string array list. It is public
         * so the screen receiving the result can read it.
         */
        const val JOINED_ROOMS = "JOINED_ROOMS"
    }

    // Controls
    @InjectView(R.id.join_room_screen_search_view)
    private lateinit var mSearchView: CustomSearchView
    @InjectView(R.id.join_room_screen_recycler_view)
    private lateinit var mList: RecyclerView
    @InjectView(R.id.join_room_screen_swipe_refresh)
    lateinit var swipeRefresh: SwipeRefreshLayout
    @InjectView(R.id.join_room_screen_info)
    private lateinit var mInfo: TextView

    // data
    private lateinit var mAdapter: JoinRoomAdapter
    private lateinit var mLinearLayoutManager: LinearLayoutManager

    override fun getPresenterClass(): Class<out JoinRoomPresenter> {
        return JoinRoomPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes the presenter sends only JoinRoomPresenter.Events. Any other event type
        // would throw ClassCastException here.
        val type = event.type as JoinRoomPresenter.Events
        Log.d(TAG, "OnPresenterEvent " + type.name)
        when (type) {
            JoinRoomPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
            JoinRoomPresenter.Events.ERROR_JOINING_THE_ROOM -> {
                toastLong(R.string.tErrorJoiningChatRoom)
                mCoordinator.flow().goUp()
            }
            JoinRoomPresenter.Events.GO_TO -> {
                val bundle = Bundle(1)
                // GO_TO must carry the room id as a Long. It is handed to the conversation screen
                // under "CHAT_ROOM".
                val roomId = event.data as Long
                bundle.putLong("CHAT_ROOM", roomId)
                mCoordinator.flow().withBundle(bundle).goTo(EScreenList.CONVERSATION)
            }
            JoinRoomPresenter.Events.DATA_LOADING -> {
                mList.visibility = View.GONE
                mInfo.visibility = View.VISIBLE
                mInfo.text = getString(R.string.tLoading)
            }
            // A DATA_LOADED event with null data is ignored. False shows the list and refreshes
            // the adapter. True hides the list and shows tEmptyRoomList when no filter is active,
            // or tNoResults when one is.
            JoinRoomPresenter.Events.DATA_LOADED -> if (null != event.data) {
                val addFromServer = event.data as Boolean
                if (!addFromServer) {
                    Log.d(TAG, "DATA CHANGED!")
                    mList.visibility = View.VISIBLE
                    mInfo.visibility = View.GONE
                    mAdapter.notifyDataChanged()
                } else {
                    mList.visibility = View.GONE
                    mInfo.visibility = View.VISIBLE
                    mInfo.text = getString(if (presenter.activeFilter.isEmpty() ) R.string.tEmptyRoomList else R.string.tNoResults)
                }
            }
            JoinRoomPresenter.Events.ROOM_LIST_UPDATED -> swipeRefresh.isRefreshing = false
            else -> {
            }
        }
    }

    /**
     * The adapter uses this callback to ask the presenter for a room's details, identified by
     * account id and chat key.
     */
    private val mJoinRoomAdapterCallback = object : JoinRoomAdapter.JoinRoomAdapterCallback {
        override fun getRoomInfoFor(accId: String, chatKey: String) {
            presenter.getRoomInfoFor(accId, chatKey)
        }
    }
    /**
     * Holds the refresh timers. It is cleared in onDestroy so a pending timer can no longer reach
     * the view.
     */
    val disposables = CompositeDisposable()

    @SuppressLint("RxSubscribeOnError")
    private fun updateSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d(TAG, "onRefresh: ")
                presenter.updateList()
                // The emitted value 100 is unused. The single only waits 2000 ms on the io
                // scheduler, then stops the spinner on the main thread, so the spinner ends even
                // if ROOM_LIST_UPDATED never arrives.
                disposables.add(Single.fromCallable { 100 }
                        .subscribeOn(Schedulers.io())
                        .delay(2000, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess { integer -> swipeRefresh.isRefreshing = false }
                        .doOnError { throwable -> Log.d(TAG, "error on Refresh") }
                        .subscribe())
            }
        })
        // The screen starts with the spinner off.
        swipeRefresh.isRefreshing = false
    }

    override fun getTitle(): String? {
        return presenter.title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialization is skipped when the saved bundle holds ADAPTER_STATE. This pairs with
        // onDestroy, which keeps the presenter for a recreated screen.
        if (null == savedInstanceState || !savedInstanceState.containsKey(ADAPTER_STATE))
            presenter.initialize()

        // Subscribing routes presenter events to onPresenterEvent until unsubscribe is called in
        // onDestroy.
        presenter.subscribe(this)

        mLinearLayoutManager = LinearLayoutManager(activity)
        mList.layoutManager = mLinearLayoutManager
        val settings = presenter.settings
        val dataProvider = presenter.dataProvider
        val adapterState = presenter.adapterState
        // The adapter reads its items from the presenter's data provider and starts from the
        // presenter's adapter state.
        mAdapter = JoinRoomAdapter(settings, mList, mJoinRoomAdapterCallback, dataProvider, adapterState)
        mAdapter.selectionMode = AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi
        mAdapter.setOnItemClickListener(this)
        mList.adapter = mAdapter
        // This call must come after mAdapter and mLinearLayoutManager are assigned, since
        // restoreState uses both and an unassigned lateinit would throw.
        restoreState(savedInstanceState)
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {}

            override fun onClosed() {}

            override fun searchFor(string: String?) {
                presenter.filterBy(string)
            }
        })
        mSearchView.setDelayedSearchInterval(0)
        updateSwipeRefresh()
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // The list is reloaded from the presenter on every start, including after a restore.
        presenter.updateList()
    }

    override fun onItemClick(item: View?, index: Int) {

    }

    /**
     * Called on each resume. Unlike DATA_LOADING, it leaves the info text as it is and only
     * changes visibility.
     */
    fun updateVisibilities() {
        if (presenter.dataProvider.itemsCount > 0) {
            mList.visibility = View.VISIBLE
            mInfo.visibility = View.GONE
        } else {
            mList.visibility = View.GONE
            mInfo.visibility = View.VISIBLE
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        if (null != savedInstanceState) {
            var state = savedInstanceState.getBundle(SEARCH_STATE)
            if (null != state) {
                mSearchView.restoreState(state)
            }
            state = savedInstanceState.getBundle(ADAPTER_STATE)
            if (null != state) {
                mAdapter.restoreState(state)
            }
            val listState = savedInstanceState.getParcelable<Parcelable>(KEY_LINEAR_LAYOUT_STATE)
            // If the key was never saved, listState is null and is passed through unchanged.
            mLinearLayoutManager.onRestoreInstanceState(listState)
        }
    }

    override fun onDestroy(isFinishing: Boolean) {
        presenter.unsubscribe()
        disposables.clear()
        // A screen that is left ends its presenter; a recreated one keeps it.
        if (isFinishing) destroyPresenter()
        super.onDestroy(isFinishing)
    }

    /**
     * These three keys are the ones restoreState and onCreate read back. ADAPTER_STATE being
     * present is also what makes onCreate skip presenter initialization.
     */
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState())
        outState.putParcelable(KEY_LINEAR_LAYOUT_STATE, mLinearLayoutManager.onSaveInstanceState())
        outState.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    override fun onResume() {
        super.onResume()
        updateVisibilities()
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            R.id.join_room_mi_search -> {
                mSearchView.open(true)
                return true
            }
            R.id.join_room_mi_add -> {
                // With no selection, only a toast is shown. Otherwise the ids are copied into an
                // ArrayList, published, and the holding dialog is dismissed if the screen sits
                // inside one.
                val selectedIds = mAdapter.getSelectedIds()
                if (selectedIds.isNotEmpty()) {
                    val bundle = Bundle()
                    bundle.putStringArrayList(JOINED_ROOMS, ArrayList(mAdapter.getSelectedIds()))
                    publishResult(bundle)
                    if (isInsideDialog) {
                        dismissScreenHolderDialog()
                    }
                } else {
                    toastLong(getString(R.string.tNoRoomSelected))
                }
            }
        }
        // The search item returns true before reaching this line. The add item and all other items
        // fall through to the base handler.
        return super.onMenuItemClick(menuItem)
    }
}
