/*
 * Rx error consumer that passes each throwable to CrashInDebug, tagged with the conversation
 * screen's TAG.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object ConvScreenOnStartErrorConsumer : Consumer<Throwable>{
    override fun accept (t: Throwable){
        CrashInDebug.with(ConvScreen.TAG, t)
    }
}
