package com.pelnovia.apps.md.view.gui

import com.pelnovia.apps.md.view.gui.theme.EditThemePanel
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo

/**
 * Listens for the OK button of the theme edit window. When the theme is saved
 * successfully the custom theme gets selected in the preferences window.
 */
class CustomizeThemeEditWindowListener(
    private val editPanel: EditThemePanel,
    private val preferencesWindow: PreferencesWindow
) : OKButtonListener {
  /**
   * Only code 0 acts. The custom theme is selected only when saveTheme returns true; otherwise the
   * current choice is kept.
   */
  override fun buttonPressed(answerCode: Int) {
    when (answerCode) {
      0 -> if (this.editPanel.saveTheme()) {
        this.preferencesWindow.themeChoice.setSelectedItem(ThemeInfo.getCustomTheme())
      }
    }
  }
}
