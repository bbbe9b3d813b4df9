package com.lanvino.voip.ui.main.misc

import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.voip.R

/**
 * What a picker lists and what picking answers, by the screen it is opened as: the texts it is
 * given (CONTACT_PRESENCE_SELECT), the buddies, several at once and without those already in the
 * conversation (BUDDY_PICKER), or the phone book's contacts (CONTACT_PICKER; FAVORITES_PICKER, which
 * makes the picked ones favourites; SMS_PICKER, which also offers the number typed in the filter
 * and answers with phone numbers). The answer holds the picked keys, and the caller's KEY_ACTION.
 */
class PickerPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        ROWS_CHANGED, PICKED
    }

    /** A row: what it shows, the key it answers with, and the number typed (SMS_PICKER's first row). */
    class Row(val label: String, val key: String, val image: String? = null, val typedNumber: String? = null)

    companion object {
        const val KEY_TITLE = "KEY_TITLE"
        const val KEY_LIST = "KEY_LIST"
        /** The buddy keys of the conversation that people are added to. */
        const val KEY_PARTICIPANTS = "KEY_PARTICIPANTS"
        /** What the caller picks for: handed back as given. */
        const val KEY_ACTION = "KEY_ACTION"
        const val KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED"
        const val KEY_ITEMS = "KEY_ITEMS"
        const val KEY_NUMBERS = "KEY_NUMBERS"

        /** The bundle that opens a picker under this title. */
        @JvmStatic
        fun titled(title: String) = Bundle().apply { putString(KEY_TITLE, title) }
    }

    var title = ""
        private set
    var isMultiple = false
        private set
    private var screen: IScreenEnum = EScreenList.CONTACT_PICKER
    private var action: String? = null
    private var list = listOf<String>()
    private var query = ""
    private var provider: IFilterableDataProvider<out IPersonListItem>? = null

    private val listener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoading() {}

        override fun onDataLoaded(isEmpty: Boolean) = firePresenterEvent(Events.ROWS_CHANGED)
    }

    fun start(screen: IScreenEnum, config: Bundle) {
        provider?.clean()
        this.screen = screen
        action = config.getString(KEY_ACTION)
        title = config.getString(KEY_TITLE) ?: if (screen === EScreenList.FAVORITES_PICKER) getString(R.string.tAddToFavorites) else ""
        isMultiple = screen === EScreenList.BUDDY_PICKER
        list = config.getStringArrayList(KEY_LIST) ?: emptyList<String>()
        query = ""
        provider = when (screen) {
            EScreenList.CONTACT_PRESENCE_SELECT -> null
            EScreenList.BUDDY_PICKER -> BuddyPickerProvider(BriaGraph.buddyCtrl, BriaGraph.buddyComparator)
            else -> ContactDataProviderV2(context, BriaGraph.contactsApi.observable, BriaGraph.contactsApi, mObservables.buddy)
        }
        provider?.attachWeakListener(listener)
        (provider as? BuddyPickerProvider)?.setAlreadyPresentParticipantKeys(config.getStringArrayList(KEY_PARTICIPANTS) ?: ArrayList())
        provider?.refilter()
    }

    /** The picker closed: the people listed are let go. */
    fun stop() {
        provider?.clean()
        provider = null
    }

    val rows: List<Row>
        get() {
            val rows = mutableListOf<Row>()
            if (screen === EScreenList.SMS_PICKER && query.isNotBlank()) rows.add(Row(query.trim(), query.trim(), typedNumber = query.trim()))
            list.filter { it.contains(query, true) }.mapTo(rows) { Row(it, it) }
            val people = provider ?: return rows
            // A search lists a contact once for each of its data that matches.
            (0 until people.itemsCount).mapNotNull { people.getItemAt(it) }.distinctBy { it.uniqueIdentifier }
                    .mapTo(rows) { Row(it.displayName, it.uniqueIdentifier, it.avatarUri?.toString()) }
            return rows
        }

    fun filter(text: String) {
        query = text
        provider?.filterData(text) ?: firePresenterEvent(Events.ROWS_CHANGED)
    }

    fun pick(picked: List<Row>) {
        val answer = Bundle()
        answer.putString(KEY_ACTION, action)
        answer.putString(KEY_ITEM_CLICKED, picked.firstOrNull()?.key)
        answer.putStringArrayList(KEY_ITEMS, ArrayList(picked.map { it.key }))
        val screen = screen
        offloadLightWork {
            if (screen === EScreenList.FAVORITES_PICKER) {
                picked.forEach { BriaGraph.favoritesApi.addFavorite(FavoriteDataItem.builder(it.key.toInt(), it.label).setImageUri(it.image).build()) }
            } else if (screen === EScreenList.SMS_PICKER) {
                answer.putParcelableArrayList(KEY_NUMBERS, ArrayList(picked.flatMap { numbersOf(it) }))
            }
            firePresenterEvent(Events.PICKED, answer)
        }
    }

    /** The number typed, or the phone numbers of a contact. */
    private fun numbersOf(row: Row): List<PhoneNumber> =
            if (row.typedNumber != null) listOf(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, row.typedNumber))
            else BriaGraph.contactsApi.contact.byId(row.key).withPhones().asMaybe().blockingGet()?.phones.orEmpty()
}
