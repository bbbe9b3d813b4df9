package com.lanvino.voip.ui.main.calllog

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.outside.store.AppStore
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The call log tab of the licensed started app (own JVM, see pom): calls logged while it shows
 * appear as groups of consecutive calls with one party on one account, with "No calls" gone and
 * "Delete all" offered; a tap lists a group's calls under it; a group deleted from its long-press
 * options leaves the list, and "Delete all" empties it.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationCallLogListTest {

    private fun call(number: String, type: CallType, date: Long, user: String = "alice") =
            CallLogEntity(number = number, callType = type, date = date, accountUser = user, accountDomain = "example.com")

    @Test
    fun callsShowGroupedExpandAndAreDeleted() {
        AppStartSupport.startedApp()
        AppStore.get().setPurchasedForTest(EBillingItem.SubscriptionLicenseAnnual.productId, true)
        val main = CallLogAppSupport.historyTab()
        val list = main.findViewById<RecyclerView>(R.id.calllog_list_screen_list)!!
        val empty = main.findViewById<View>(R.id.calllog_list_screen_empty)!!
        // the menu is inflated again whenever it changes: its item is looked up each time
        val deleteAll = { main.findViewById<Toolbar>(R.id.screen_toolbar)!!.menu.findItem(R.id.call_log_menu_delete_all) }
        assertEquals(View.VISIBLE, empty.visibility)
        assertFalse(deleteAll().isVisible)

        BriaGraph.callLogApi.put(call("100", CallType.MISSED, 5), call("100", CallType.INCOMING, 4), call("100", CallType.OUTGOING, 3, "bob"),
                call("200", CallType.OUTGOING, 2), call("100", CallType.INCOMING, 1)).blockingGet()
        AppStartSupport.await("the groups") { list.adapter!!.itemCount == 4 && empty.visibility == View.GONE }
        assertTrue(deleteAll().isVisible)
        assertEquals("100 (2)", CallLogAppSupport.row(main, 0).findViewById<TextView>(R.id.calllog_group_item_details)!!.text.split("  ")[0])

        CallLogAppSupport.row(main, 0).performClick()
        AppStartSupport.await("its two calls under it") { list.adapter!!.itemCount == 6 }
        assertTrue(CallLogAppSupport.row(main, 2).findViewById<View>(R.id.calllog_call_item_date) != null)

        CallLogAppSupport.choose(main, 4, R.string.tDelete) // the group of 200
        AppStartSupport.await("the group gone") { list.adapter!!.itemCount == 5 }
        assertEquals(4, BriaGraph.callLogApi.getCount().blockingGet())

        CallLogAppSupport.press(main, R.id.call_log_menu_delete_all)
        AppStartSupport.await("no calls") { list.adapter!!.itemCount == 0 && empty.visibility == View.VISIBLE }
        assertFalse(deleteAll().isVisible)
    }
}
