/*
 * Builds the status dialog from ImStatusChangePresenter. The status list and the note field are
 * enabled as far as the presenter allows. A tap on a status saves it at once and leaves the dialog
 * open, while Save sends the note and closes the holder dialog.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** The dialog of my IM status: a tap on a status sets it; save sets the note and closes. */
@Layout(R.layout.im_status_change_screen)
class ImStatusChangeScreen : AbstractScreen<ImStatusChangePresenter>() {

    @InjectView(R.id.im_status_change_list)
    private lateinit var mList: ListView

    @InjectView(R.id.im_status_change_note)
    private lateinit var mNote: EditText

    @InjectView(R.id.im_status_change_save)
    private lateinit var mSave: Button

    override fun getPresenterClass(): Class<out ImStatusChangePresenter> = ImStatusChangePresenter::class.java

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // The list is read once and kept, so a tapped position indexes the same list the adapter
        // shows.
        val statuses = presenter.statuses
        mList.adapter = ArrayAdapter(activity, R.layout.dialog_list_item, statuses.map { it.getString(activity) })
        mList.isEnabled = presenter.canChangeStatus
        mList.setOnItemClickListener { _, _, position, _ -> presenter.changeStatus(statuses[position]) }
        // With no presence the field starts empty, and Save then changes nothing, since changeNote
        // needs a presence.
        mNote.setText(presenter.presence?.realPresenceNote)
        mNote.isEnabled = presenter.canChangeNote
        // Save follows the note field, so it is disabled whenever the note cannot be changed.
        mSave.isEnabled = mNote.isEnabled
        mSave.setOnClickListener {
            presenter.changeNote(mNote.text.toString())
            dismissScreenHolderDialog()
        }
    }
}
