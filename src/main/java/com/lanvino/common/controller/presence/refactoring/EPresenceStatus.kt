/*
 * Gives each presence status a numeric id, an icon resource and a string resource, and resolves
 * those resources through an Android Context on request. Several statuses share the same icon and
 * differ only in their label, and Other and Unknown share one string. The companion picks which
 * "online" status to show from a boolean setting.
 */
package com.lanvino.common.controller.presence.refactoring

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.AndroidUtils

/**
 * The ids are not contiguous: 0 to 14, then 999, then 1999 to 2002. Look statuses up by id, not by
 * ordinal.
 */
enum class EPresenceStatus(id: Int, @DrawableRes imageResource: Int,
                           @param:StringRes @field:StringRes internal val stringResource: Int) {

    Available(0, R.drawable.ic_presence_available, R.string.pr_status_available),
    Away(1, R.drawable.ic_presence_away, R.string.pr_status_away),
    Busy(2, R.drawable.ic_presence_busy, R.string.pr_status_busy),
    DoNotDisturb(3, R.drawable.ic_presence_disturb, R.string.pr_status_do_not_disturb),
    OnThePhone(4, R.drawable.ic_presence_on_phone, R.string.pr_status_on_the_phone),
    AppearOffline(5, R.drawable.ic_presence_offline, R.string.pr_status_appear_offline),
    Offline(6, R.drawable.ic_presence_offline, R.string.pr_status_offline),
    Unknown(7, R.drawable.transparent, R.string.pr_status_unknown),
    Connected(8, R.drawable.ic_presence_available, R.string.pr_status_connected),
    OutToLunch(9, R.drawable.ic_presence_away, R.string.pr_status_out_to_lunch),
    BeRightBack(10, R.drawable.ic_presence_away, R.string.pr_status_be_right_back),
    OnVacation(11, R.drawable.ic_presence_busy, R.string.pr_status_on_vacation),
    OnHoliday(12, R.drawable.ic_presence_busy, R.string.pr_status_on_holiday),
    Idle(13, R.drawable.ic_presence_away, R.string.pr_status_idle),
    Blocked(14, R.drawable.ic_presence_offline, R.string.pr_status_blocked),
    Other(999, R.drawable.ic_presence_offline, R.string.pr_status_unknown),
    PendingAuthorization(1999, R.drawable.ic_presence_watch, R.string.pr_status_pendingauth),
    OfflinePending(2000, R.drawable.ic_presence_pending_authorization, R.string.pr_status_pendingauth),
    OfflineForbidden(2001, R.drawable.ic_presence_offline, R.string.pr_status_notauthorized),
    Indeterminate(2002, R.drawable.ic_presence_offline, R.string.pr_status_undetermined);

    /**
     * The setter is internal, so code in the same module can change the id of a shared enum
     * constant, and the change is seen by every user of that constant.
     */
    var id: Int = id
        internal set

    @field:DrawableRes
    @get:DrawableRes
    var iconResourceId: Int = imageResource
        internal set

    /**
     * Takes the icon from iconResourceId at call time, so any change made through its internal
     * setter shows here. The result is nullable because AndroidUtils.getDrawable may return null.
     */
    fun getIcon(context: Context) : Drawable? {
        return AndroidUtils.getDrawable(context, iconResourceId)
    }

    fun getString(context: Context) : String {
        return context.getString(stringResource)
    }

    companion object {
        fun getBrandedOnlineStatus(settingsReader: ISettingsReader<ESetting>) : EPresenceStatus {
            // FeatureGenband true gives Connected, otherwise Available; both use
            // ic_presence_available, so only the label text differs.
            return if (settingsReader.getBool(ESetting.FeatureGenband)) Connected else Available
        }
    }
}
