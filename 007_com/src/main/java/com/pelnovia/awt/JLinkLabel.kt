/*
 * A label that acts as a clickable link: a press turns the text red, and a release over the label
 * runs its Action on a later event-queue turn under a wait cursor, then restores the color and
 * cursor. One constructor wraps an external Action and mirrors its name, enabled state and icon
 * through a property listener that is attached only while the label is displayable. The other
 * constructors build an internal action whose callback passes the release event to every
 * registered JLinkListener together with the link target. pressedEvent and origFG carry state from
 * a press to the matching release, enter or exit, and inputEvent carries the release event into
 * the callback.
 */
package com.pelnovia.awt

import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.Action
import javax.swing.Icon
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

open class JLinkLabel : JUnderlineLabel {
    private val linkListeners: MutableList<JLinkListener> = ArrayList<JLinkListener>()
    private var linkTarget: Any? = null
    private var origFG: Color? = null
    private var pressedEvent: MouseEvent? = null
    private var linkAction: Action? = null
    private var inputEvent: InputEvent? = null
    private var working = false
    private var actionListener: PropertyChangeListener? = null
    private var actionListening = false

    /**
     * The action's NAME must be non-null or construction throws; a SMALL_ICON that is not an Icon
     * becomes no icon.
     */
    constructor(action: Action) : super(action.getValue(Action.NAME)!!.toString(), action.getValue(Action.SMALL_ICON) as? Icon, SwingConstants.LEFT) {
        linkAction = action
        setupMouseListener()
    }

    constructor(text: String?, icon: Icon?, linkTarget: Any?, alignment: Int) : super(text, icon, alignment) {
        this.linkTarget = linkTarget
        // The callback reads inputEvent when it runs, which is the release event stored just
        // before actionPerformed is called.
        linkAction = MDAction.make().callback { evt: ActionEvent -> notifyLinkListeners(inputEvent) } as Action
        setupMouseListener()
    }

    constructor(text: String?, linkTarget: Any?, alignment: Int) : super(text, alignment) {
        this.linkTarget = linkTarget
        linkAction = MDAction.make().callback { evt: ActionEvent -> notifyLinkListeners(inputEvent) } as Action
        setupMouseListener()
    }

    override fun updateUI() {
        super.updateUI()
        // Re-applied after every UI update so the label stays out of focus traversal.
        setFocusable(false)
    }

    override fun addNotify() {
        super.addNotify()
        val listener = actionListener
        // actionListening stops a second registration, since setupMouseListener already attached
        // the listener before the first addNotify.
        if (listener != null && !actionListening) {
            linkAction?.addPropertyChangeListener(listener)
            actionListening = true
        }
    }

    override fun removeNotify() {
        val listener = actionListener
        // Detaching here means an action that outlives the label no longer updates a label that
        // has left the hierarchy.
        if (listener != null && actionListening) {
            linkAction?.removePropertyChangeListener(listener)
            actionListening = false
        }
        super.removeNotify()
    }

    private fun setupMouseListener() {
        val action = linkAction
        if (action != null) {
            // Every property change re-reads name, enabled state and foreground, while the icon is
            // replaced only when non-null, so clearing the action's icon leaves the old one shown.
            val listener = PropertyChangeListener { evt: PropertyChangeEvent? ->
                setText(action.getValue(Action.NAME)!!.toString())
                setEnabled(action.isEnabled)
                setForeground(if (action.isEnabled) MDColors.getSingleton().defaultTextForeground else Color.gray)
                val icon = action.getValue(Action.SMALL_ICON) as? Icon
                if (icon != null) {
                    setIcon(icon)
                }
            }
            action.addPropertyChangeListener(listener)
            actionListener = listener
            actionListening = true
        }
        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                // A release counts only after a press that is still pending; entering or leaving
                // the label clears it, so dragging out before releasing cancels the click.
                if (pressedEvent == null) {
                    return
                }
                // ignore if this was priorly a context menu click
                val event = pressedEvent
                // A popup-trigger press with no popup shown still sets pressedEvent, so this check
                // keeps it from activating the link.
                if (event != null && AwtUtil.isPopupTrigger(event)) {
                    return
                }
                if (linkAction == null) {
                    return
                }  // make sure we have a link action
                val action = linkAction
                if (!action!!.isEnabled) {
                    return  // make sure we're enabled
                }
                repaint()
                working = true
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))
                inputEvent = e
                val label = this@JLinkLabel
                // Deferring the action lets the red text and wait cursor paint before a possibly
                // slow action runs. With no ACTION_COMMAND_KEY, the command string is "null".
                SwingUtilities.invokeLater {
                    label.repaint()
                    action.actionPerformed(ActionEvent(label, ActionEvent.ACTION_PERFORMED, (action.getValue(Action.ACTION_COMMAND_KEY) as Any?).toString()))
                    if (pressedEvent != null) {
                        pressedEvent = null  // make sure we unbind the pressing event and
                        if (origFG != null) {
                            label.setForeground(origFG)  // reset to the original link foreground color
                        }
                        origFG = null
                    }
                    working = false
                    label.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
                }
            }

            override fun mouseMoved(e: MouseEvent) {
                super.mouseMoved(e)
            }

            override fun mousePressed(evt: MouseEvent) {
                if (AwtUtil.isPopupTrigger(evt)) {
                    evt.consume()
                    if (showPopupMenu(evt)) {
                        return  // return if a popup was shown
                    }
                }
                pressedEvent = evt
                origFG = getForeground()
                // The red pressed color applies only when enabled, but origFG is saved either way
                // so it can be restored.
                if (isEnabled()) {
                    setForeground(Color.red)
                }
            }

            override fun mouseEntered(evt: MouseEvent) {
                if (pressedEvent != null) {
                    pressedEvent = null
                    if (origFG != null) {
                        setForeground(origFG)
                    }
                    origFG = null
                    repaint()
                }
                if (linkAction != null) {
                    val action = linkAction
                    // A disabled action gets no hand cursor.
                    if (!action!!.isEnabled) {
                        return
                    }
                }
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
            }

            override fun mouseExited(evt: MouseEvent) {
                if (pressedEvent != null) {
                    pressedEvent = null
                    if (origFG != null) {
                        setForeground(origFG)
                    }
                    origFG = null
                    repaint()
                }
                // The wait cursor stays while a deferred action is still running.
                if (!working) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
                }
            }
        })
    }

    open val widthHackLimit: Int
        get() = 225

    override fun getPreferredSize(): Dimension {
        val pSz = super.getPreferredSize()
        // Caps only the width, at widthHackLimit (225 unless overridden): a preferred width of 300
        // becomes 225, 180 stays 180.
        pSz.width = Math.min(widthHackLimit.toDouble(), pSz.width.toDouble()).toInt()
        return pSz
    }

    /**
     * Override to show a context menu; returns true if a menu was shown.
     */
    open fun showPopupMenu(evt: MouseEvent): Boolean {
        return false
    }

    private fun notifyLinkListeners(evt: InputEvent?) {
        // Listeners run in the order added, and duplicates run once per add; an exception from one
        // is printed and the rest still run.
        for (listener in linkListeners) {
            try {
                listener.linkActivated(linkTarget, evt)
            } catch (e: Exception) {
                System.err.println("Exception notifying link listeners: $e")
                e.printStackTrace(System.err)
            }
        }
    }

    fun addLinkListener(listener: JLinkListener) {
        linkListeners.add(listener)
    }
}
