/*
 * Reads one GUI visibility setting ahead of the main activity and discards the value, so preload
 * has no effect beyond the settings lookup itself.
 */
package com.lanvino.common.startup

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.modules.BriaGraph

object MainActivityDependencies {

    fun preload() {
        getGuiVisibility(EGuiElement.ProvisionLogout)
    }

    private fun getGuiVisibility(guiElement: EGuiElement): EGuiVisibility {
        // If the map has no entry for guiElement, get returns null and the cast throws.
        return BriaGraph.settings.getMap<EGuiElement, EGuiVisibility>(ESetting.GuiVisibilities, EGuiElement::class.java, EGuiVisibility::class.java).get(guiElement) as EGuiVisibility
    }
}
