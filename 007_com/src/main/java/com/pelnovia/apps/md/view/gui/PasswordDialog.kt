/*
 * Modal dialog that collects a password and, when a verifier is set, accepts only one the verifier
 * approves. Enter in the password field and the OK button both reach buttonPressed(0), which reads
 * the field and either stores the text in passphrase and closes, or selects it and shakes the
 * window. Button 2 closes without storing anything. When a hint is given, a show-hint button holds
 * the hint row until pressed, then showHint swaps in the hint label at the same grid cell.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.util.StringUtils
import com.zaltaria.util.getLabelify
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JTextPanel
import com.pelnovia.security.SecretKeyVerifier
import java.awt.Frame
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder

/**
 * A dialog that asks for a password, with an optional hint and show hint button
 */
class PasswordDialog(
    mdGUI: PelnoviaGUI,
    parent: Frame?,
    filename: String?,
    hint: String?
) : SecondaryDialog(mdGUI, parent, mdGUI.strings.enter_passwd, true), OKButtonListener {

    // this is where the user's typed password gets returned
    var passphrase: String? = null
        /**
         * Only buttonPressed(0) writes this, so it stays null if the dialog is closed through
         * button 2.
         */
        private set

    private val gridbag = GridBagLayout()
    private val p: JPanel = JPanel(this.gridbag)
    private val passwdField: JPasswordField
    private val hintLabel: JLabel?
    private val hintButton: JButton
    /**
     * While null, any typed password, including an empty one, is accepted.
     */
    private var verifier: SecretKeyVerifier? = null

    override fun isNowVisible() {
        requestFocus()
        this.passwdField.requestFocusInWindow()
    }

    private fun showHint() {
        this.hintButton.setVisible(false)
        this.p.remove(this.hintButton)
        // Added without constraints; it still lands in the hint button's cell because the init
        // block registered its constraints with the gridbag beforehand.
        this.p.add(this.hintLabel)
        this.p.validate()
    }

    override fun buttonPressed(buttonNum: Int) {
        when (buttonNum) {
            2 -> goAway()
            0 -> {
                val passwdArray: CharArray = passwdField.getPassword()
                val p = String(passwdArray)
                val currentVerifier: SecretKeyVerifier? = this.verifier
                if (currentVerifier == null || currentVerifier.verifySecretKey(p)) {
                    passphrase = p
                    goAway()
                } else indicateInvalidPassword()
            }

            else -> {}
        }
    }

    private fun indicateInvalidPassword() {
        // Selecting the whole text lets the next keystrokes replace the rejected password.
        passwdField.selectAll()
        shakeTheWindow()
    }

    /**
     * When we have a secret key verifier use it to check our passwords.
     */
    fun setVerifier(verifier: SecretKeyVerifier?) {
        this.verifier = verifier
    }

    init {
        this.passwdField = JPasswordField(25)
        this.hintLabel = hint?.let { JLabel(it, SwingConstants.LEFT) }
        this.hintButton = JButton(mdGUI.strings.show_hint)
        this.passwdField.setRequestFocusEnabled(true)
        // Enter in the field acts exactly like pressing OK.
        this.passwdField.addActionListener { e: ActionEvent? -> buttonPressed(0) }
        this.hintButton.addActionListener { e: ActionEvent? -> showHint() }

        this.iconImage = MDImages.getImage(mdGUI.main.sourceInformation.iconResource)
        // y counts grid rows and each y++ starts a new row; x and x + 1 are the label and field
        // columns.
        var y: Int = 0
        val x: Int = 0
        this.p.border = EmptyBorder(20, 20, 10, 20)
        val label1 = JTextPanel(this.strings.enter_passwd_desc)
        label1.isRequestFocusEnabled = false
        label1.isFocusable = false
        this.p.add(label1, GridC.getc(x, y++).colspan(2).fillboth())
        if (filename != null) {
            this.p.add(Box.createVerticalStrut(10), GridC.getc(0, y++))
            // Only the bare file name is shown, with directory and extension removed.
            val fn = StringUtils.stripPath(filename)?.let { StringUtils.stripExtension(it) }
            this.p.add(JLabel(this.strings.file.getLabelify()), GridC.getc(x, y).label())
            if (fn != null) {
                this.p.add(JLabel(fn), GridC.getc(x + 1, y++).field())
            }
        }
        this.p.add(Box.createVerticalStrut(20), GridC.getc(0, y++))
        this.p.add(JLabel(this.strings.password.getLabelify()), GridC.getc(x, y).center())
        this.p.add(this.passwdField, GridC.getc(x + 1, y++).field())
        if (hint != null) {
            this.p.add(Box.createVerticalStrut(10), GridC.getc(0, y++))
            this.p.add(JLabel(this.strings.hint.getLabelify()), GridC.getc(x, y).label())
            // Registers the label's constraints now so showHint can add it later and have it take
            // the button's cell.
            gridbag.setConstraints(this.hintLabel, GridC.getc(x + 1, y).field())
            this.p.add(this.hintButton, GridC.getc(x + 1, y++).wx(1f))
        }
        // wy(1f) hands this strut the spare vertical space, keeping the buttons at the bottom.
        this.p.add(Box.createVerticalStrut(20), GridC.getc(0, y++).wy(1f))
        val okButtons = OKButtonPanel(mdGUI, this, 3, 0)


        this.p.add(okButtons, GridC.getc(x, y++).wx(1f).colspan(2).fillx())
        this.contentPane.add(this.p)
        this.passwdField.requestFocusInWindow()
        // Any exception from pack is discarded, so construction continues to window setup.
        try {
            this.pack()
        } catch (ignore: Exception) {
        }
        AwtUtil.setupWindow(this, 4)
        okButtons.setDefaultButton(this.p)
        this.setEscapeKeyCancels(true)
    }
}
