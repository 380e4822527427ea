/*
 * A button that shows the small selector glyph, tinted with the register text colour and with the
 * secondary text colour while pressed, and never takes keyboard focus.
 */
package com.pelnovia.apps.md.view.gui.txnreg

import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import javax.swing.JButton

class SelectorButton : JButton() {
    /**
     * JButton's constructor and every look-and-feel refresh call this, so the tinted icons and
     * register styling are rebuilt each time.
     */
    public override fun updateUI() {
        super.updateUI()
        val images = MDImages.getSingletonImages()
        val colors = MDColors.getSingleton()
        icon =
            images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.registerTextFG)
        pressedIcon =
            images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG)
        PelnoviaLAF.applyRegisterUI(this)
        isFocusable = false
    }
}
