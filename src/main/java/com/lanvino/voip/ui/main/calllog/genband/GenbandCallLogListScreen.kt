/*
 * Binds the generic call-log list screen, with its list menu and layout, to the Genband presenter,
 * so the Genband menu rules and contact routing apply.
 */
package com.lanvino.voip.ui.main.calllog.genband

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogListScreen

@Menu(R.menu.call_log_list_menu)
@Layout(R.layout.calllog_list_screen)
class GenbandCallLogListScreen : CallLogListScreen<GenbandCallLogListPresenter>() {
    override fun getPresenterClass(): Class<out GenbandCallLogListPresenter> = GenbandCallLogListPresenter::class.java
}
