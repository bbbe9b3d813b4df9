package com.lanvino.voip

import com.lanvino.voip.ui.main.im.ImStatusChangePresenter
import com.lanvino.voip.ui.main.im.ImStatusChangePresenterDependencies

/**
 * The objects of the app's own screens that several presenters share.
 */
object BriaSipGraph {
    val imStatusChangePresenterEditabilityDecider: ImStatusChangePresenter.EditabilityDecider by lazy {
        ImStatusChangePresenter.EditabilityDecider(ImStatusChangePresenterDependencies())
    }
}
