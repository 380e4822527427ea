package com.pelnovia.awt

import java.awt.Component
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.KeyStroke

val Insets.totalHorizontal: Int
    get() = left + right

val Insets.totalVertical: Int
    get() = top + bottom

val Rectangle.atZero: Rectangle
    get() = Rectangle(Point(0, 0), this.size)

/**
 * Keeps the right edge fixed. For example, x=10 and width=100 with a width of 30 gives x=80 and
 * width 30.
 */
fun Rectangle.rightSubrect(width: Int): Rectangle =
    Rectangle(this.x + this.width - width, this.y, width, this.height)

fun Rectangle.leftSubrect(width: Int): Rectangle =
    Rectangle(this.x, this.y, width, this.height)

fun Rectangle.topSubrect(height: Int): Rectangle =
    Rectangle(this.x, this.y, this.width, height)

fun Rectangle.bottomSubrect(height: Int): Rectangle =
    Rectangle(this.x, this.y + this.height - height, this.width, height)

/**
 * Nothing is clamped, so insets larger than the size give a negative width or height. For example,
 * width 10 with left=8 and right=4 gives -2.
 */
fun Rectangle.insetBy(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): Rectangle =
    Rectangle(
        this.x + left,
        this.y + top,
        this.width - left - right,
        this.height - top - bottom
    )

val Component.allAncestors: List<Component>
    get() {
        // The list starts with this component itself and ends at the root of its hierarchy.
        val ret = mutableListOf<Component>()
        var c: Component = this
        while (true) {
            ret.add(c)
            // c.getParent() returns null at the top-level window, breaking the loop
            c = c.parent ?: break
        }
        return ret
    }

/** Hides the popup menu when the escape key is pressed while its window has focus. */
fun JPopupMenu.consumeEscapeKey() {
    val menu = this
    menu.getInputMap(JPopupMenu.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeMenu"
    )
    menu.actionMap.put("escapeMenu", object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            menu.isVisible = false
        }
    })
}

fun JPopupMenu.removeTrailingSeparator() {
    // The tree lock keeps the last child from changing between the check and the removal.
    synchronized(treeLock) {
        val lastComp = components.lastOrNull()
        if (lastComp is JSeparator) {
            remove(lastComp)
        }
    }
}

fun JPopupMenu.addNonDuplicatingSeparator() {
    synchronized(treeLock) {
        val it = components
        // An empty menu never gets a leading separator, and a separator is never added directly
        // after another.
        if (it.isEmpty()) {
            return
        }
        if (it.last() is JSeparator) {
            return
        }
    }
    addSeparator()
}
