package com.lanvino.voip.ui.main.calllog

import android.os.Bundle
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.getDefaultDisplayName
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.Validator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the call log as list rows: the groups that [buildGroupedList] makes of the log, with the
 * calls of an expanded group right after it. The rows are rebuilt whenever the log changes and
 * swapped on the main thread; [mGroupedList] is also the lock of every change to them.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        SHOW_MESSAGE_LONG,
        /** The row at the position (an Int) changed; with no position, the whole list. */
        DATA_SET_UPDATED
    }

    protected val mCallLogApi: CallLogApi = BriaGraph.callLogApi
    protected val mContactsApi: ContactsApi = BriaGraph.contactsApi
    protected val mGroupedList: MutableList<CallLogItemModel> = ArrayList()

    private var mCallLogDisposable: Disposable? = null

    abstract fun getTitle(): String

    /** The screen was shown with this configuration. */
    open fun onScreenNewConfig(data: Bundle?) {}

    protected abstract fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel>

    override fun onCreate() {
        super.onCreate()
        mCallLogDisposable = mCallLogApi.getAll()
                .observeOn(Schedulers.computation())
                .map { buildGroupedList(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ rows ->
                    synchronized(mGroupedList) {
                        mGroupedList.clear()
                        mGroupedList.addAll(rows)
                    }
                    firePresenterEvent(Events.DATA_SET_UPDATED)
                }, { Log.e(TAG, "Call log read error", it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        dispose(mCallLogDisposable)
    }

    fun getItemsCount() = synchronized(mGroupedList) { mGroupedList.size }

    fun getItemAt(position: Int): CallLogItemModel? = synchronized(mGroupedList) { mGroupedList.getOrNull(position) }

    fun getGroupItemAt(position: Int) = getItemAt(position) as? CallLogGroupItem

    fun isGroup(position: Int) = getItemAt(position)?.isGroup ?: false

    /** The row of the expanded group, -1 when none is. */
    fun getExpandedPosition() = synchronized(mGroupedList) { mGroupedList.indexOfFirst { it is CallLogGroupItem && it.isExpanded } }

    /** The row of the group selected (on a tablet), -1 when none is. */
    fun getSelectedPosition() = synchronized(mGroupedList) { mGroupedList.indexOfFirst { it is CallLogGroupItem && it.isSelected } }

    /** The group's first call identifies it across rebuilds. */
    protected fun getEntityId(group: CallLogGroupItem) = group.id

    /**
     * A group of the call, named after the local contact with its number, else after the XMPP buddy
     * with it, else as the call log names the party. Blocks on the contact lookup; a lookup that
     * fails (e.g. without the contacts permission) finds no contact.
     */
    protected fun buildGroup(entity: CallLogEntity): CallLogGroupItem {
        val contact = entity.getAssociatedContact().subscribeOn(Schedulers.io()).onErrorComplete().blockingGet()
        val group = if (contact != null) {
            CallLogGroupItem(entity, contact.displayName, contact.id)
        } else {
            val number = Validator.getSanitizedPhoneNumber(entity.number)
            val buddy = mControllers.buddy.getXmppBuddies().find { buddy ->
                buddy.vCard?.phoneList?.any { Validator.getSanitizedPhoneNumber(it.number) == number } ?: false
            }
            if (buddy != null) {
                CallLogGroupItem(entity, buddy.displayName, CallLogGroupItem.XMPP_BUDDY_CONTACT_ID)
            } else {
                CallLogGroupItem(entity, entity.getDefaultDisplayName(), "")
            }
        }
        group.items.add(buildContent(entity))
        return group
    }

    protected fun buildContent(entity: CallLogEntity) = CallLogItemModel(entity)

    companion object {
        private const val TAG = "CallLogAbstractPresenter"
    }
}
