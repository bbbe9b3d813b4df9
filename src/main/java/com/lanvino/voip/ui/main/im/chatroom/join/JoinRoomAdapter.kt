/*
 * Binds the joinable rooms from JoinRoomsDataProvider into multi-select rows. While binding, it
 * asks the callback for the details of any room that lacks them. The once-only rule lives in the
 * State set passed in, so it holds across every adapter built with the same State.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.voip.R

/**
 * The rooms to join, several selectable at once. A room shown without its details has them asked
 * for once (through the callback), for as long as the presenter keeps the [State].
 */
class JoinRoomAdapter(settings: Settings, recycler: RecyclerView, private val callback: JoinRoomAdapterCallback,
                      dataProvider: JoinRoomsDataProvider, private val state: State)
    : AbstractMultiSelectRecyclerAdapter<LocalRoomInfo, JoinRoomAdapter.ViewHolder>(recycler, dataProvider, R.layout.join_room_item) {

    interface JoinRoomAdapterCallback {
        fun getRoomInfoFor(accId: String, chatKey: String)
    }

    /** The rooms whose details were asked for. */
    class State {
        /**
         * Keys are cleaned jids. Nothing here removes a key, so a room is asked for only once
         * while this State lives.
         */
        val roomInfoRequested = mutableSetOf<String>()
    }

    class ViewHolder(view: View) : AbstractRecyclerAdapter.AbstractViewHolder(view) {
        /**
         * The !! fails at once when join_room_item lacks one of these views.
         */
        val name: TextView = view.findViewById<TextView>(R.id.join_room_item_name)!!
        val description: TextView = view.findViewById<TextView>(R.id.join_room_item_description)!!
        val selected: ImageView = view.findViewById<ImageView>(R.id.join_room_item_selected)!!
    }

    override fun provideNewViewHolder(view: View, type: Int) = ViewHolder(view)

    override fun onNewViewHolderReady(holder: ViewHolder, type: Int) {}

    override fun onUpdateNeeded(holder: ViewHolder, position: Int) {
        // Nothing is bound when there is no provider or no item at the position.
        val room = dataProvider?.getItemAt(position) ?: return
        // An empty name falls back to the jid.
        holder.name.text = if (room.name.isEmpty()) room.jid else room.name
        holder.description.text = room.description
        holder.description.visibility = if (room.description.isEmpty()) View.GONE else View.VISIBLE
        // INVISIBLE keeps the marker's space, so selected and unselected rows line up.
        holder.selected.visibility = if (isSelected(position)) View.VISIBLE else View.INVISIBLE
        // Set.add returns false for a key already present, so each cleaned jid triggers at most
        // one request. Rebinding a room that still lacks details asks for nothing more.
        if (!room.hasInfo && state.roomInfoRequested.add(room.cleanedJid)) {
            callback.getRoomInfoFor(room.accId, room.cleanedJid)
        }
    }
}
