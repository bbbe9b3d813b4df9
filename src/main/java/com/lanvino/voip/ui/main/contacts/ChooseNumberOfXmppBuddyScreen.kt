/*
 * Shows a dialog that lists the numbers of one XMPP chat participant and returns the number the
 * user taps. onCreate rebuilds the participant key from the creation bundle and passes it to the
 * presenter's init. It then adds one text row per presenter number to the injected layout, with a
 * thin divider after each row. Tapping a row publishes a result bundle with the participant key
 * and the chosen number, then closes the holding dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

@Layout(R.layout.im_xmpp_number_chooser)
class ChooseNumberOfXmppBuddyScreen : AbstractScreen<ChooseNumberOfXmppBuddyPresenter>() {

    @InjectView(R.id.xmpp_buddy_number_chooser_linear_layout)
    private lateinit var mLinearLayout : LinearLayout

    override fun getPresenterClass(): Class<out ChooseNumberOfXmppBuddyPresenter> = ChooseNumberOfXmppBuddyPresenter::class.java

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // The presenter is only initialised here when the creation bundle carries a bundled
        // participant under IN_BUDDY_KEY.
        if (icicle != null && icicle.containsKey(IN_BUDDY_KEY)) {
            val inBuddyBundle = icicle.getBundle(IN_BUDDY_KEY)
            val buddyKey = ChatParticipantBundler.fromBundle(inBuddyBundle)
            // The cast requires the bundled key to be an XMPP key; any other kind of key throws
            // ClassCastException before init runs.
            if (!presenter.init(buddyKey as XmppChatParticipantKey)) {
                abortScreenCreation()
                CrashInDebug.with(TAG, "init presenter failed")
            }
        }

        // Each number adds two children, a row and then a divider, so three numbers give six
        // children and an empty list leaves the layout empty.
        presenter.numbers.forEach { number ->
            val item = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            item.text = number
            item.setOnClickListener {
                val resBundle = Bundle()
                // The key is read from the presenter when the row is tapped, and the number is the
                // one this row's closure captured.
                resBundle.putBundle(RESULT_BUDDY_KEY, presenter.buddyKey.toBundle())
                resBundle.putString(RESULT_SELECTED_NUMBER, number)
                // The result is published before the dialog is dismissed.
                publishResult(resBundle)
                dismissScreenHolderDialog()
            }

            mLinearLayout.addView(item)

            val view= View(activity)
            // The resource dimension is converted to whole pixels for the divider's fixed height.
            val divHeight: Int =
                    activity.resources.getDimensionPixelSize(R.dimen.divider_height)

            val lp: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, divHeight)

            // Its width is MATCH_PARENT, so the coloured divider spans the whole list.
            view.setBackgroundColor(activity.resources.getColor(R.color.primary_light))
            mLinearLayout.addView(view, lp)

        }
    }

    companion object {
        const val TAG = "ChooseNumberOfXmppBuddyScreen"
        /**
         * Callers put the bundled participant under IN_BUDDY_KEY and read the two RESULT_ keys
         * from the published result.
         */
        const val IN_BUDDY_KEY = "IN_BUDDY_KEY"
        const val RESULT_BUDDY_KEY = "RESULT_BUDDY_KEY"
        const val RESULT_SELECTED_NUMBER = "RESULT_SELECTED_NUMBER"
    }
}
