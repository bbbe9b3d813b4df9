/*
 * Rx error consumer that drops every throwable without logging or rethrowing.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Consumer

internal object ConvPresenterJoinRoomErrorIgnorer : Consumer<Throwable>{
    override fun accept (t: Throwable){}
}
