/*
 * Builds conversation list rows in one of three modes: chat rooms from the room repository, or IM
 * or SMS conversations from the IM data store, each wrapped as ConversationListItemData. Setting
 * filterType to a new mode calls refilter from the filterable base class. Each SMS row starts an
 * asynchronous contact lookup by number. When it resolves, the row's name and photo are replaced
 * on the main thread and fireOnDataLoaded is called. onParticipantMatched does the same for rows
 * found in the pending-match map.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ConversationListDataProvider : AbstractFilterableListDataProvider<ConversationListItemData>, OnParticipantMatchedListener {

    enum class FilterType {
        IM,
        SMS,
        CHAT_ROOM
    }

    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Rows looked up by MatcherKey in onParticipantMatched; a key with no entry there is ignored.
     */
    private val mPendingMatch = HashMap<MatcherKey, ConversationListItemData>()

    val context: Context
    val settings: Settings
    val imData: IImData
    /**
     * The setter refilters only on a real change, so assigning the current mode again does
     * nothing. The default mode is IM.
     */
    var filterType : FilterType = FilterType.IM
        set (filterType) {
            if (field != filterType) {
                field = filterType
                refilter()
            }
        }

    constructor(imData: IImData, context: Context, settings: Settings) {
        this.imData = imData
        this.context = context
        this.settings = settings
    }

    override fun provideFullDataSet(): List<ConversationListItemData> {

        val allItems: MutableList<ConversationListItemData> = mutableListOf()

        if (filterType == FilterType.CHAT_ROOM) {
            // blockingGet holds the calling thread until the repository yields its list, and
            // rethrows any error it emits. Chat room rows get no unread count and no date check.
            val result: List<ChatRoom> = imData.chatRoomRepo.getAllChatRooms().blockingGet()

            result.forEach {
                allItems.add(ConversationListItemData(context, it))
            }

        } else {
            // Populate IM or SMS conversations
            var conversations: Collection<ImConversationData>
            when (filterType) {
                FilterType.IM -> {
                    // When both chat room settings are on, group conversations are excluded from
                    // the IM list; otherwise IM includes them.
                    if (isChatRoomEnabled) {
                        // we want nongroup conversation when chat rooms are enabled
                        conversations = imData.allImConversationsByModTime
                                .filter { o -> !o.isGroupChat() }
                    } else {
                        conversations = imData.allImConversationsByModTime
                    }
                }
                FilterType.SMS -> {
                    conversations = imData.allSmsConversationsByModTime
                }
                else -> throw IllegalArgumentException("Unexpected filter: $filterType")
            }


            conversations.forEach {
                val listItemData = ConversationListItemData(context, it)

                // Only SMS conversations get a lookup, keyed by the address parsed from the
                // participants key. The row is added now and updated later if a contact matches.
                if (it.isSMSType()) {
                    val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(it.participants)
                    findContactByNumberAsync(listItemData, imAddress)
                }

                // The !! throws if a conversation has no id.
                listItemData.noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(it.id!!)

                // Rows whose lastMessageDate is null or empty are left out of the result.
                if (!TextUtils.isEmpty(listItemData.lastMessageDate))
                    allItems.add(listItemData)

            }
        }

        return allItems
    }

    /**
     * The lookup and the photo load run on the io scheduler, while the update and redraw happen on
     * the main thread; no match or an error leaves the row unchanged.
     */
    private fun findContactByNumberAsync(conversationListItemData: ConversationListItemData, number: String) {
        // Inside map, blockingGet on the photo Maybe yields null when no photo exists, so the
        // pair's second value can be null.
        BriaGraph.contactsApi.getContact().byNumber(number).asMaybe()
                .map { Pair(it.displayName, it.getPhotoAsMaybe(context).blockingGet()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            val listItemDataToUpdate = conversationListItemData

                            if (listItemDataToUpdate != null){
                                listItemDataToUpdate.updateDisplayData(it.first, it.second)
                                listItemDataToUpdate.isContactMatched = true
                                // Fires once per matched row, passing the provider's current empty
                                // state.
                                fireOnDataLoaded(isEmpty)
                            }

                        }, { })
    }

    /**
     * Case-insensitive substring match on room name or room description, using the default locale.
     * For example, the query "dev" keeps a row whose mucName is "DevOps". The input order is
     * preserved.
     */
    override fun provideFilteredDataSet(fullDataSet: List<ConversationListItemData>, query: String): List<ConversationListItemData> {
        val filteredDataset = ArrayList<ConversationListItemData>()
        fullDataSet.forEach {
            if (it.mucName.toLowerCase().contains(query.toLowerCase()) || it.roomDescription.toLowerCase().contains(query.toLowerCase()))
                filteredDataset.add(it)
        }
        return filteredDataset
    }

    override fun onParticipantMatched(matched: ParticipantMatch) {
        Log.d(TAG, "onParticipantMatched: ")
        // Returns early when the match's key has no pending row.
        val match = mPendingMatch[matched.key] ?: return
        match.updateDisplayData(matched.displayName, matched.photo)
        match.isContactMatched = true
        fireOnDataLoaded(isEmpty)
    }

    /**
     * Both the feature setting and the enabled setting must be true.
     */
    private val isChatRoomEnabled
        get() = settings.getBool(ESetting.FeaturePersistentChatRooms) && settings.getBool(ESetting.PersistentChatRoomsEnabled)

    companion object {
        const val TAG = "ConversationListDataProvider"
    }
}
