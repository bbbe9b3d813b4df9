package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.voip.R

/**
 * The icons a branded quick-start item may name, by the name of the built-in quick-start icon.
 */
object QuickStartCustomItemIconMap {

    private val icons = mapOf(
        "quickmenu_startconf" to R.drawable.quickmenu_startconf,
        "quickmenu_conference_schedule" to R.drawable.quickmenu_conference_schedule,
        "qickmenu_copylink" to R.drawable.qickmenu_copylink,
        "btn_dialpad_voice_mail" to R.drawable.btn_dialpad_voice_mail,
        "icon_callgrabber" to R.drawable.icon_callgrabber,
        "icon_pushcell" to R.drawable.icon_pushcell,
        "icon_callvoip" to R.drawable.icon_callvoip,
        "ic_meet" to R.drawable.ic_meet
    )

    /** The icon's drawable, or null for a name that is not one of them. */
    fun mapStringToId(icon: String?): Int? = icons[icon]
}
