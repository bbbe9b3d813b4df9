/*
 * Keeps the marks of a multiple pick by row key in mMarked, so they hold while the filter changes
 * what mRows holds. Each edit of the filter field goes to the presenter, and its ROWS_CHANGED
 * makes showRows reread the rows, rebuild the adapter and check the marked keys again. The
 * presenter must be started before the base onCreate and subscribed to afterwards. On PICKED the
 * screen leaves first and then publishes the presenter's bundle. On destroy it unsubscribes before
 * the presenter lets its people go.
 */
package com.lanvino.voip.ui.main.misc

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu as AndroidMenu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The pickers of the contacts and chat tabs, one shape for all (what they list: [PickerPresenter]):
 * a filter field over a list. A tap picks the row; where several may be picked, taps mark rows
 * and Done picks the marked ones. The picker then closes and the screen that opened it gets the
 * answer.
 */
@Menu(R.menu.picker_menu)
@Layout(R.layout.picker_screen)
class PickerScreen : AbstractScreen<PickerPresenter>() {

    @InjectView(R.id.picker_filter)
    private lateinit var mFilter: EditText
    @InjectView(R.id.picker_list)
    private lateinit var mList: ListView

    /**
     * The rows last shown, in list order; a clicked position indexes into it, so it is replaced
     * together with the adapter in showRows.
     */
    private var mRows = listOf<PickerPresenter.Row>()
    /**
     * Keys of the marked rows, kept by key and not by position, so a row hidden by the filter and
     * shown again comes back checked.
     */
    private val mMarked = mutableSetOf<String>()

    override fun getPresenterClass(): Class<out PickerPresenter> = PickerPresenter::class.java

    override fun getTitle(): String? = presenter.title

    override fun onCreate(config: Bundle?) {
        // A null config becomes an empty bundle, so start falls back to no action, an empty list
        // and the default title.
        presenter.start(screenEnum, config ?: Bundle()) // the title and the menu read it
        super.onCreate(config)
        presenter.subscribe(this)
        // Only the multiple mode lets the list draw check marks; in the other mode taps mark
        // nothing.
        mList.choiceMode = if (presenter.isMultiple) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_NONE
        mList.setOnItemClickListener { _, _, position, _ ->
            val row = mRows[position]
            // A single pick answers at once; otherwise remove returns false for an unmarked key,
            // which is then added, so a second tap unmarks the row.
            if (!presenter.isMultiple) presenter.pick(listOf(row))
            else if (!mMarked.remove(row.key)) mMarked.add(row.key)
        }
        mFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit refilters; the presenter fires ROWS_CHANGED once its provider has loaded,
            // or at once when it has none.
            override fun afterTextChanged(s: Editable) = presenter.filter(s.toString())
        })
        // The texts given in KEY_LIST show at once; rows from the provider arrive later through
        // ROWS_CHANGED.
        showRows()
    }

    override fun onDestroy(isFinishing: Boolean) {
        presenter.unsubscribe()
        presenter.stop()
        super.onDestroy(isFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as PickerPresenter.Events) {
            PickerPresenter.Events.ROWS_CHANGED -> showRows()
            PickerPresenter.Events.PICKED -> {
                // Closed first: the answer may open the next screen.
                if (isInsideDialog) dismissScreenHolderDialog() else mCoordinator.flow().goUp()
                // The bundle holds KEY_ACTION, KEY_ITEM_CLICKED and KEY_ITEMS, and KEY_NUMBERS for
                // the SMS picker.
                publishResult(event.data as Bundle)
            }
        }
    }

    override fun updateMenuItems(menu: AndroidMenu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // Done appears only where several rows may be picked.
        menu.findItem(R.id.picker_mi_done)?.isVisible = presenter.isMultiple
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        if (menuItem?.itemId != R.id.picker_mi_done) return super.onMenuItemClick(menuItem)
        // Only marked rows still listed are picked, in list order; with "a" and "b" marked and
        // only "b" left by the filter, just "b" is picked.
        val picked = mRows.filter { it.key in mMarked }
        // With nothing marked, Done does nothing, but the click still counts as handled.
        if (picked.isNotEmpty()) presenter.pick(picked)
        return true
    }

    private fun showRows() {
        mRows = presenter.rows
        val row = if (presenter.isMultiple) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1
        mList.adapter = ArrayAdapter(activity, row, mRows.map { it.label })
        // A new adapter starts with nothing checked, so the checks are set again from mMarked.
        mRows.forEachIndexed { position, it -> mList.setItemChecked(position, it.key in mMarked) }
    }
}
