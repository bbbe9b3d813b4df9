package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job A1/A2 of the call log list (CallLogListPresenter) on the started app, in a JVM of its own as
 * every app start (see pom): calls written through the call log API show
 * as groups of consecutive calls with one party on one account; a tap (on a phone) lists a group's
 * calls under it, and deleting the group deletes its calls.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationCallLogListTest {

    private fun call(number: String, type: CallType, date: Long, user: String = "alice") =
            CallLogEntity(number = number, callType = type, date = date, accountUser = user, accountDomain = "example.com")

    @Test
    fun callsShowGroupedExpandAndDeleteByGroup() {
        AppStartSupport.startedApp()
        BriaGraph.callLogApi.put(call("100", CallType.MISSED, 5), call("100", CallType.INCOMING, 4), call("100", CallType.OUTGOING, 3, "bob"),
                call("200", CallType.OUTGOING, 2), call("100", CallType.INCOMING, 1)).blockingGet()
        val presenter = CallLogListPresenter()
        presenter.onCreate()
        AppStartSupport.await("the groups") { presenter.getItemsCount() == 4 }

        assertEquals(listOf("100" to 2, "100" to 1, "200" to 1, "100" to 1), (0..3).map { presenter.getGroupItemAt(it)!!.let { g -> g.number to g.items.size } })
        assertEquals(listOf(CallType.MISSED, CallType.INCOMING), presenter.getGroupItemAt(0)!!.callTypes)

        presenter.onItemClicked(0)
        assertEquals(6, presenter.getItemsCount())
        assertFalse(presenter.isGroup(1))
        assertEquals(CallType.INCOMING, presenter.getItemAt(2)!!.callType)

        presenter.onMenuDelete(0)
        AppStartSupport.await("the group deleted") { presenter.getItemsCount() == 3 }
        assertEquals(3, BriaGraph.callLogApi.getCount().blockingGet())
        presenter.onDestroy()
    }
}
