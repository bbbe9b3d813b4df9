package com.lanvino.common.uiframework.helpers

import android.content.pm.ShortcutManager
import com.lanvino.common.AppStartSupport
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app shortcuts of the started app (own JVM, see pom): a new message, then the latest calls, one
 * per run of calls with the same number, at most three, each calling its number.
 */
@RunWith(RobolectricTestRunner::class)
class BriaApplicationShortcutsTest {

    @Test
    fun shortcutsFollowTheRecentCalls() {
        val app = AppStartSupport.startedApp()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        BriaGraph.callLogApi.put(*listOf("100", "100", "200", "100", "300").mapIndexed { i, number ->
            CallLogEntity(number = number, callType = CallType.OUTGOING, date = 10L - i, accountUser = "alice", accountDomain = "example.com")
        }.toTypedArray()).blockingGet()

        AppStartSupport.await("the call shortcuts") { shortcuts.dynamicShortcuts.size == 4 }
        val calls = shortcuts.dynamicShortcuts.filter { it.id != "composeIM" }.sortedBy { it.id.toLong() } // the call log's ids, newest first
        assertEquals(listOf("100", "200", "100"), calls.map { it.intent!!.data!!.schemeSpecificPart })
        assertEquals("FAST_SHORTCUT_ACTION_CALL", calls[0].intent!!.action)
    }
}
