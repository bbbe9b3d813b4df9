/*
 * Drives a screen for browsing server chat rooms and joining them. A filterable data provider
 * supplies the room list, and the presenter reports progress to its view through presenter events.
 * On construction it subscribes to server room-list changes and to chat-room error events, and it
 * attaches to the provider for load notifications. Joins go through the chat room API with the
 * XMPP account. The cleaned JIDs of the requested rooms stay in waitingForJoin until a result
 * arrives, so a matching error can be reported. All subscriptions share one CompositeDisposable,
 * which onDestroy disposes.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class JoinRoomPresenter: AbstractPresenter() {

    companion object {
        private const val TAG = "JoinRoomPresenter"
    }

    enum class Events : IPresenterEventTypeEnum {
        DATA_LOADED,
        DATA_LOADING,
        ERROR_JOINING_THE_ROOM,
        ROOM_LIST_UPDATED,
        GO_UP,
        GO_TO
    }

    var disposable = CompositeDisposable()

    val settings: Settings
        get() = Settings.get(context)
    var title = getString(R.string.tJoinRooms)

    val dataProvider = JoinRoomsDataProvider(Controllers.get().im.imData.chatRoomRepo)
    var waitingForRoomCreation = ""
    /**
     * Cleaned JIDs of rooms whose join is pending. An error event for any one of them clears the
     * whole list.
     */
    val waitingForJoin = mutableListOf<String>()

    var adapterState = JoinRoomAdapter.State()
        private set

    /**
     * Forwards the provider's load result to the view as DATA_LOADED with the emptiness flag. The
     * start of loading is ignored, so DATA_LOADING is not fired from here.
     */
    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }

        override fun onDataLoading() {}
    }

    var activeFilter: String = ""

    /**
     * Sampling emits only the latest change in each two-second window, so a burst of list updates
     * causes at most one refilter per window.
     */
    init {
        disposable.add(
                Controllers.get().im.imData.chatRoomRepo.onServerRoomListChangedObservable
                        .sample(2, TimeUnit.SECONDS, Schedulers.computation())
                        .subscribe(
                                { dataProvider.refilter() },
                                { it.printStackTrace() })
        )

        disposable.add(
                Controllers.get().im.chatApi.chatRoomApi.onErrorEventObservable
                        .subscribe({
                            if (waitingForJoin.contains(it.chatKey)) {
                                waitingForJoin.clear()
                                firePresenterEvent(Events.ERROR_JOINING_THE_ROOM, it.chatKey)
                                }
                        }, { it.printStackTrace() })
        )

        dataProvider.attachWeakListener(dataProviderListener)
    }

    /**
     * Resets the filter to empty and replaces the adapter state with a fresh one.
     */
    fun initialize() {
        filterBy("")
        adapterState = JoinRoomAdapter.State()
    }

    fun updateList() {
        Controllers.get().im.chatApi.run {
            updateRoomList(false)
        }
    }

    /**
     * A null search string counts as empty, both for filtering and for activeFilter.
     */
    fun filterBy(searchString: String?) {
        dataProvider.filterData(searchString ?: "")
        activeFilter = searchString ?: ""
    }

    /**
     * Only the first XMPP account is used. With none, nothing is joined and no event fires. Room
     * keys the provider cannot resolve are skipped without notice.
     */
    fun joinSelectedRooms(selectedRooms: List<String>) {
        val xmppAccount = Controllers.get().accounts.getAccounts(AccountsFilter.XMPP)
                .firstOrNull()?.sdkXmppAccount

        xmppAccount?.run {
            val roomsToJoin = mutableListOf<LocalRoomInfo>()

            for (roomKey in selectedRooms ) {
                dataProvider.getByRoomKey(roomKey)?.let { roomsToJoin.add(it) }
            }

            waitingForJoin.addAll(roomsToJoin.map { it.cleanedJid })

            Controllers.get().im.chatApi.chatRoomApi.joinRooms(roomsToJoin,xmppAccount)

            // With more than one selected room the presenter does not wait; it clears pending
            // joins and goes up at once. With one room it waits for the first room-added emission.
            // A non-empty list navigates to the first room's id, while an empty list or an error
            // goes up.
            if (selectedRooms.size > 1) {
                waitingForJoin.clear()
                firePresenterEvent(Events.GO_UP)
            }
            else {
                disposable.add(
                        Controllers.get().im.imData.chatRoomRepo.onRoomAddedObservable
                                .firstOrError()
                                .subscribe({
                                    Log.d(TAG, "OnRoomJoined: ${it.firstOrNull()?.chatKey} name: ${it.firstOrNull()?.name}")

                                    if (it.isNotEmpty()) {
                                        waitingForJoin.clear()
                                        firePresenterEvent(Events.GO_TO, it[0].id)
                                    }
                                    else {
                                        waitingForJoin.clear()
                                        firePresenterEvent(Events.GO_UP)
                                    }

                                    }, { waitingForJoin.clear()
                                    firePresenterEvent(Events.GO_UP)} )
                )
            }
        }
    }

    /**
     * Only starts the request. No result is returned or stored here.
     */
    fun getRoomInfoFor(accId: String, chatKey: String) {
        Controllers.get().im.chatApi.chatRoomApi.getRoomInfo(accId, chatKey)
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }
}
