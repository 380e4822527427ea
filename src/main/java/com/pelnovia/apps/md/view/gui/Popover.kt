/*
 * Shows a content pane as a floating popover beside an anchor component, hosted in one of three
 * interchangeable containers behind PopupThingy: an always-on-top JWindow, a heavyweight
 * JPopupMenu or an undecorated modeless JDialog. setContentPane wraps the content in a transparent
 * panel carrying the PopoverBorder and drops any existing host. showFromComponent then builds or
 * reuses the host of the requested Type, hooks listeners on the anchor and its window, places the
 * host with setPopupLocation and shows it. setPopupLocation picks a side, offsets from the
 * anchor's screen rectangle and clamps to the usable screen. A global AWT listener, installed one
 * event-dispatch turn later, dismisses on deactivation, Escape or an outside press; every
 * dismissal ends in goAwayNow.
 */
package com.pelnovia.apps.md.view.gui

import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import java.awt.AWTEvent
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Dialog
import java.awt.GraphicsEnvironment
import java.awt.GridBagLayout
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JWindow
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * mdGUI is only handed to the PopoverBorder; parent owns the window and dialog hosts, and its
 * graphics configuration decides which screen bounds the popup is clamped to.
 */
class Popover(mdGUI: PelnoviaGUI, private val parent: Window, container: JComponent) {
    /**
     * The panel placed inside whichever host is built; setContentPane replaces it, so after
     * construction it holds the wrapping panel rather than the component passed in.
     */
    private var container: JComponent
    private var position: PopoverAnchorPosition
    private val popoverBorder: PopoverBorder
    private var allowFocusing: Boolean
    private var allowMoving: Boolean
    /**
     * When true, setPopupLocation ends by setting the border anchor to CENTER after the side and
     * offset are computed, so placement itself is unchanged.
     */
    var isDontShowAnchor: Boolean
    private var popupMenu: PopupMenu? = null
    private var popupWindow: PopupWindow? = null
    private var popupDialog: PopupDialog? = null
    /**
     * Read only by the dismisser: while true, no mouse press dismisses the popover, inside or
     * outside.
     */
    private var sticky = false
    /**
     * The listener currently registered with the default Toolkit; clearDismisser runs before each
     * new registration and on every goAwayNow, so this popover keeps at most one registered.
     */
    private var popoverDismisser: PopoverDismisser? = null
    /**
     * The anchor and its window are remembered so the next showFromComponent can detach the
     * listeners it attached to them.
     */
    private var anchorComponent: JComponent? = null
    private var anchorWindow: Window? = null
    private var anchorListener: ComponentListener? = null
    private var anchorWindowListener: WindowAdapter? = null
    fun getPopupComponent(): PopupThingy? {
        // Each setup method nulls the other two fields, so at most one host is set and this
        // returns it, or null before the first show.
        return popupMenu ?: popupWindow ?: popupDialog
    }

    /**
     * swingConstant is passed to the border's setAnchorPosition; ANY's -1 never is, because
     * setPopupLocation replaces ANY with a concrete side first.
     */
    enum class PopoverAnchorPosition(val swingConstant: Int) {
        NORTH(SwingConstants.NORTH),
        SOUTH(SwingConstants.SOUTH),
        EAST(SwingConstants.EAST),
        WEST(SwingConstants.WEST),
        ANY(-1);
    }

    /**
     * Takes effect on the next setPopupLocation call, i.e. the next show or anchor move.
     */
    fun setAnchorPosition(newAnchorPosition: PopoverAnchorPosition) {
        position = newAnchorPosition
    }

    fun setSticky(newStickiness: Boolean) {
        sticky = newStickiness
    }

    fun setContentPane(contentPane: JComponent) {
        // The content is made non-opaque so the wrapping panel and the border's painting show
        // around it.
        contentPane.isOpaque = false
        val p = JPanel(GridBagLayout())
        p.isDoubleBuffered = true
        p.isOpaque = false
        p.background = MDColors.TRANSPARENT
        p.add(contentPane, GridC.getc(0, 0).wxy(1f, 1f).insets(4, 0, 4, 0).fillboth())
        p.border = popoverBorder
        // Border and arrow take the content's background so the frame matches the content.
        popoverBorder.background = contentPane.background
        popoverBorder.triangleBackground = contentPane.background
        // Hiding the old host and clearing all three references forces the next show to build a
        // fresh host around the new panel. A window host that was showing is already disposed
        // through superSetVisible(false); the dialog needs the explicit dispose.
        if (isVisible) {
            goAwayNow()
        }
        popupDialog?.dispose()
        popupWindow = null
        popupDialog = null
        popupMenu = null
        container = p
    }

    val isVisible: Boolean
        get() {
            // False when no host exists yet.
            val popupComponent = getPopupComponent() ?: return false
            val thingy = popupComponent
            return thingy.uiComponent.isVisible
        }

    /**
     * Applied at once to an existing host; showFromComponent also reapplies it to every host it
     * shows.
     */
    fun setAllowFocusing(allowFocusing: Boolean) {
        this.allowFocusing = allowFocusing
        val thingy = getPopupComponent()
        thingy?.updateFocusingStatus()
    }

    /**
     * Read live by the window host's drag listener, so it applies to a showing popover; only the
     * window host supports dragging.
     */
    fun setAllowMoving(allowMoving: Boolean) {
        this.allowMoving = allowMoving
    }

    /**
     * Returns true only when the popover was actually hidden; a false or throwing goingAway leaves
     * it showing. The hosts' setVisible(false) overrides call this, so outside hide requests pass
     * through here.
     */
    fun goAway(): Boolean {
        try {
            if (!goingAway()) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace(System.err)
            return false
        }
        goAwayNow()
        return true
    }

    /**
     * Consulted by goAway; it returns true, so goAway always proceeds to goAwayNow.
     */
    fun goingAway(): Boolean {
        return true
    }

    /**
     * Called by goAwayNow after the host is hidden; exceptions from it are logged, not propagated.
     */
    fun goneAway() {}
    val isNowVisible: Unit
        get() = Unit
    /**
     * Reuses an existing window host; otherwise creates one owned by parent around the container
     * and clears the other two references so only this host is current.
     */
    private fun setupPopupAsWindow(): PopupThingy {
        if (popupWindow != null) {
            return popupWindow as PopupThingy
        }
        val window = PopupWindow(parent)
        window.add(container)
        container.isOpaque = false
        popupDialog = null
        popupMenu = null
        popupWindow = window
        return window
    }

    /**
     * Same pattern as the window setup, with the container placed in the menu's CENTER.
     */
    private fun setupPopupAsPopup(): PopupThingy {
        if (popupMenu != null) {
            return popupMenu as PopupThingy
        }
        val menu = PopupMenu()
        menu.add(container, BorderLayout.CENTER)
        container.isOpaque = false
        popupWindow = null
        popupDialog = null
        popupMenu = menu
        return menu
    }

    /**
     * Same pattern; here the container becomes the dialog's content pane directly.
     */
    private fun setupPopupAsDialog(): PopupThingy {
        if (popupDialog != null) {
            return popupDialog as PopupThingy
        }
        val window = PopupDialog(parent)
        window.contentPane = container
        popupWindow = null
        popupMenu = null
        popupDialog = window
        return window
    }

    /**
     * Passing the component's own visibleRect as subsection makes translateRect's intersection the
     * whole visible area.
     */
    fun showFromComponent(comp: JComponent) {
        showFromComponent(Type.WINDOW, comp, comp.visibleRect)
    }

    fun showFromComponent(popoverType: Type = Type.WINDOW, fromComponent: JComponent, subsection: Rectangle? = null) {
        val thingy: PopupThingy
        thingy = when (popoverType) {
            Type.WINDOW -> setupPopupAsWindow()
            Type.POPUP -> setupPopupAsPopup()
            Type.DIALOG -> setupPopupAsDialog()
        }
        // Reapplied on every show so the host matches the current allowFocusing.
        thingy.updateFocusingStatus()

        // add a listener so we can react to the component getting resized or moved
        fromComponent.validate()
        // Validating and laying out the anchor first makes its visibleRect and screen location
        // current before they are read.
        fromComponent.doLayout()
        // Each callback recomputes the target from the anchor's current screen rectangle, reusing
        // the subsection captured here; nothing happens while the host is hidden.
        val repositionListener: ComponentListener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                val popupComponent = getPopupComponent() ?: return
                val uiComp = popupComponent
                if (uiComp.uiComponent.isVisible) {
                    setPopupLocation(translateRect(fromComponent, subsection))
                }
            }

            override fun componentMoved(e: ComponentEvent) {
                val popupComponent = getPopupComponent() ?: return
                val uiComp = popupComponent
                if (uiComp.uiComponent.isVisible) {
                    setPopupLocation(translateRect(fromComponent, subsection))
                    // After a move the host is shown again: the window host is brought to front
                    // and the menu host is re-shown at its stored point.
                    uiComp.showYourself()
                }
            }

            // Hiding the anchor dismisses the popover.
            override fun componentHidden(e: ComponentEvent) {
                goAwayNow()
            }
        }
        // Listeners from the previous anchor are removed first; otherwise repeated shows would
        // pile up listeners that reposition the popup against stale anchors.
        anchorComponent?.removeComponentListener(anchorListener)
        anchorWindow?.removeComponentListener(anchorListener)
        anchorWindow?.removeWindowListener(anchorWindowListener)
        fromComponent.addComponentListener(repositionListener)
        anchorComponent = fromComponent
        anchorListener = repositionListener
        // The same listener goes on the anchor's window too, so moving or resizing the whole
        // window also repositions the popup.
        val parent = AwtUtil.getWindow(fromComponent)
        anchorWindow = parent
        if (parent != null) {
            parent.addComponentListener(repositionListener)
            // Closing, minimizing or deactivating the anchor's window dismisses the popover.
            anchorWindowListener = object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) {
                    goAwayNow()
                }

                override fun windowIconified(e: WindowEvent) {
                    goAwayNow()
                }

                override fun windowDeactivated(e: WindowEvent) {
                    goAwayNow()
                }
            }
            parent.addWindowListener(anchorWindowListener)
        }

        // position the popup according to the specifics
        setPopupLocation(translateRect(fromComponent, subsection))
        // Shown only after the location is set, so the host first appears at its final position.
        thingy.showYourself()
        // Deferring installation means events already queued when the popup is shown are
        // dispatched before the dismisser can see them.
        SwingUtilities.invokeLater {
            clearDismisser()
            val dismisser = PopoverDismisser()
            popoverDismisser = dismisser
            Toolkit.getDefaultToolkit().addAWTEventListener(
                dismisser, AWTEvent.WINDOW_EVENT_MASK
                        or AWTEvent.MOUSE_EVENT_MASK
                        or AWTEvent.KEY_EVENT_MASK
            )
        }
    }

    /**
     * The lock only covers this check-and-clear; the installation inside invokeLater does not take
     * it.
     */
    @Synchronized
    private fun clearDismisser() {
        if (popoverDismisser != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(popoverDismisser)
            popoverDismisser = null
        }
    }

    private fun translateRect(comp: JComponent, translation: Point): Rectangle {
        val rect = comp.bounds
        val screenLoc = comp.locationOnScreen
        rect.translate(screenLoc.x, screenLoc.y)
        return rect
    }

    /**
     * Works in the component's coordinates, then shifts by its screen location; locationOnScreen
     * throws if the anchor is not showing. Example: visibleRect (0,0,200,30), subsection
     * (150,0,100,30) gives (150,0,50,30); with the component at screen (400,300) the result is
     * (550,300,50,30). A subsection with no overlap falls back to the whole visible rect.
     */
    private fun translateRect(comp: JComponent, subsection: Rectangle?): Rectangle {
        var rect = comp.visibleRect
        // clip to the subsection of this area we might be located within
        val intersection = if (subsection == null) rect else rect.intersection(subsection)
        if (!intersection.isEmpty) {
            rect = intersection
        }
        val screenLoc = comp.locationOnScreen
        rect.translate(screenLoc.x, screenLoc.y)
        return rect
    }

    /**
     * Positions the current host at a screen rectangle and shows it, without anchor listeners or a
     * dismisser; with no host, nothing is shown.
     */
    fun showFromRect(rect: Rectangle) {
        setPopupLocation(rect)
        val thingy = getPopupComponent()
        thingy?.uiComponent?.isVisible = true
    }

    /**
     * The dismisser is removed even when no host exists. superSetVisible bypasses the hosts'
     * setVisible overrides, which would call goAway and come back here.
     */
    fun goAwayNow() {
        clearDismisser()
        val thingy = getPopupComponent() ?: return
        val popupComp = thingy.uiComponent
        if (popupComp.isVisible) {
            thingy.superSetVisible(false)
        }
        try {
            goneAway()
        } catch (e: Throwable) {
            e.printStackTrace(System.err)
        }
        // A visible window host was already disposed by superSetVisible, which cleared
        // popupWindow; this handles a window host that exists but was not showing.
        if (popupWindow != null) {
            popupWindow!!.hideImmediately()
        }
    }

    private fun setPopupLocation(rect: Rectangle) {
        val thingy = getPopupComponent() ?: return
        val popoverComponent = thingy.uiComponent

        // ensure the popover is laid out and invalidated the first time we call it
        popoverComponent.invalidate()
        // Measured here for the ANY fit test, then measured again after the border's anchor is
        // set; the second size is the one used for offsets and clamping.
        var prefSize = popoverComponent.preferredSize
        popoverComponent.size = prefSize

        val p = rect.location
        val compSz = rect.size
        val tk = Toolkit.getDefaultToolkit()
        // The full default screen size feeds only the ANY margin tests; clamping uses
        // usableScreen, the parent's screen bounds minus insets such as taskbars.
        val ssz = tk.screenSize
        val usableScreen = Rectangle(0, 0, 0, 0)
        @Suppress("UNUSED_VARIABLE") val genv = GraphicsEnvironment
            .getLocalGraphicsEnvironment()
        val config = parent.graphicsConfiguration
        usableScreen.bounds = config.bounds
        val screenInsets = tk.getScreenInsets(config)
        usableScreen.x += screenInsets.left
        usableScreen.width -= screenInsets.left + screenInsets.right
        usableScreen.y += screenInsets.top
        usableScreen.height -= screenInsets.top + screenInsets.bottom

        // if we're "Any", we figure out the possible directions
        var pos = position
        // Each margin is the space left after placing the popup on that side of the anchor.
        // Example: screen height 1080, anchor y 900 height 30, popup height 200: bottom =
        // 1080-900-30-200 = -50, top = 900-200 = 700, so SOUTH wins and the popup sits above the
        // anchor.
        if (pos == PopoverAnchorPosition.ANY) {
            val bottomMargin = ssz.getHeight() - p.getY() - compSz.getHeight() - prefSize.getHeight()
            val topMargin = p.getY() - prefSize.getHeight()
            val westMargin = p.getX() - prefSize.getWidth()
            val eastMargin = ssz.getWidth() - p.getX() - compSz.getWidth() - prefSize.getWidth()
            if (bottomMargin >= 0) {
                // if this can fit on the bottom, we show it on the bottom
                popoverBorder.setAnchorPosition(SwingConstants.NORTH)
                pos = PopoverAnchorPosition.NORTH
            } else if (topMargin >= 0) {
                // likewise, if it can fit on the top, show it there
                pos = PopoverAnchorPosition.SOUTH
            } else if (westMargin >= 0 || eastMargin >= 0) {
                // if neither fits, we try to find some sort of vertical, constraining
                // it to fit in the screen
                pos =
                    if (westMargin >= eastMargin) PopoverAnchorPosition.WEST else PopoverAnchorPosition.EAST
            } else {
                // none of them will fit, so instead we focus on just getting it visible
                // as best as we can
                var maxMargin = bottomMargin
                // Fallback takes the largest, least negative margin; ties keep the earlier side in
                // the order bottom, top, west, east.
                pos = PopoverAnchorPosition.NORTH
                if (topMargin > maxMargin) {
                    maxMargin = topMargin
                    pos = PopoverAnchorPosition.SOUTH
                }
                if (westMargin > maxMargin) {
                    maxMargin = westMargin
                    pos = PopoverAnchorPosition.WEST
                }
                if (eastMargin > maxMargin) {
                    maxMargin = eastMargin
                    pos = PopoverAnchorPosition.EAST
                }
            }
        }
        // pos names the popup edge that carries the arrow: NORTH puts the popup below the anchor
        // with the arrow on its top edge, as the offsets below show.
        popoverBorder.setAnchorPosition(pos.swingConstant)

        // reset the border assuming we'll fit once we position ourselves...
        popoverComponent.invalidate()
        prefSize = popoverComponent.preferredSize
        popoverComponent.size = prefSize
        // Centres the popup along the chosen side. Example for NORTH: anchor (550,300,50,30),
        // popup 120x80 gives x = 550+25-60 = 515, y = 300+30 = 330.
        when (pos) {
            PopoverAnchorPosition.EAST -> p.translate(compSz.width, compSz.height / 2 - prefSize.height / 2)
            PopoverAnchorPosition.WEST -> p.translate(-prefSize.width, compSz.height / 2 - prefSize.height / 2)
            PopoverAnchorPosition.SOUTH -> p.translate(compSz.width / 2 - prefSize.width / 2, -prefSize.height)
            PopoverAnchorPosition.NORTH -> p.translate(compSz.width / 2 - prefSize.width / 2, compSz.height)
            else -> p.translate(compSz.width / 2 - prefSize.width / 2, compSz.height)
        }

        // readjust to ensure it's visible
        if (p.x < usableScreen.x) {
            // Whenever the popup must be shifted to stay on screen, the arrow is turned off
            // (CENTER), since it may no longer point at the anchor.
            p.x = usableScreen.x
            popoverBorder.setAnchorPosition(SwingConstants.CENTER)
        } else if (p.x + prefSize.width > usableScreen.x + usableScreen.width) {
            p.x = usableScreen.x + usableScreen.width - prefSize.width
            popoverBorder.setAnchorPosition(SwingConstants.CENTER)
        }
        if (p.y < usableScreen.y) {
            p.y = usableScreen.y
            popoverBorder.setAnchorPosition(SwingConstants.CENTER)
        } else if (p.y + prefSize.height > usableScreen.y + usableScreen.height) {
            p.y = usableScreen.y + usableScreen.height - prefSize.height
            popoverBorder.setAnchorPosition(SwingConstants.CENTER)
        }
        if (isDontShowAnchor) {
            popoverBorder.setAnchorPosition(SwingConstants.CENTER)
        }
        // Each host applies the point its own way; the menu host also stores it while hidden.
        thingy.setLocation(p)
    }

    /**
     * Chosen per showFromComponent call; switching type drops the reference to the previous host.
     */
    enum class Type {
        WINDOW, POPUP, DIALOG
    }

    /**
     * The operations setPopupLocation, showFromComponent and goAwayNow need from any host;
     * superSetVisible bypasses the host's overridden setVisible.
     */
    interface PopupThingy {
        fun showYourself()
        val uiComponent: Container
        fun superSetVisible(b: Boolean)
        fun setLocation(p: Point)

        // reset the focusable status to match our allowFocus setting
        fun updateFocusingStatus()
    }

    /**
     * Unlike the other hosts, hiding through superSetVisible disposes this window, which clears
     * popupWindow, so each show after a dismissal builds a new one.
     */
    internal inner class PopupWindow(parent: Window?) : JWindow(parent), PopupThingy {
        override fun updateFocusingStatus() {
            super.setFocusable(allowFocusing)
            super.setFocusableWindowState(allowFocusing)
        }

        override fun superSetVisible(b: Boolean) {
            super.setVisible(b)
            if (!b) {
                dispose()
            }
        }

        override val uiComponent: Container
            get() = this

        override fun showYourself() {
            // Goes through the override below, which only shows the window if it is not already
            // showing.
            isVisible = true
            toFront()
            if (allowFocusing) {
                // Focus is requested on a later event-dispatch turn, after the window has been
                // shown.
                SwingUtilities.invokeLater { this.requestFocusInWindow() }
            }
        }

        /**
         * A hide request from outside is routed through goAway, which hides via superSetVisible
         * and so avoids re-entering here.
         */
        override fun setVisible(b: Boolean) {
            if (b) {
                if (!isVisible) {
                    super.setVisible(b)
                }
            } else {
                if (isVisible) {
                    goAway()
                }
            }
        }

        fun hideImmediately() {
            if (isVisible) {
                super.setVisible(false)
            }
            dispose() // just in case
        }

        /**
         * Clearing the owner's reference keeps getPopupComponent from returning a disposed window.
         */
        override fun dispose() {
            popupWindow = null
            super.dispose()
        }

        init {
            isAlwaysOnTop = true
            background = MDColors.TRANSPARENT
            // mouseMoved records the pointer's screen position; mouseDragged moves the window by
            // the change and updates it. Example: last point (500,400), drag event at (510,395)
            // moves the window by +10 and -5.
            addMouseMotionListener(object : MouseMotionListener {
                var mx = 0
                var my = 0
                override fun mouseMoved(e: MouseEvent) {
                    if (allowMoving) {
                        mx = e.xOnScreen
                        my = e.yOnScreen
                    }
                }

                override fun mouseDragged(e: MouseEvent) {
                    if (allowMoving) {
                        val p = location
                        p.x += e.xOnScreen - mx
                        p.y += e.yOnScreen - my
                        mx = e.xOnScreen
                        my = e.yOnScreen
                        location = p
                    }
                }
            })
        }
    }

    /**
     * Lightweight popups are disabled so the menu gets its own heavyweight window, whose
     * background setVisible(true) makes transparent.
     */
    private inner class PopupMenu : JPopupMenu(), PopupThingy {
        private var loc: Point? = null
        override fun updateFocusingStatus() {
            super.setFocusable(allowFocusing)
        }

        /**
         * While hidden, the point is also stored in loc, which showYourself prefers over
         * getLocation.
         */
        override fun setLocation(p: Point) {
            if (isVisible) {
                super.setLocation(p)
            } else {
                loc = p
            }
            super.setLocation(p)
        }

        /**
         * Sized to its current size, which setPopupLocation set to the preferred size, and shown
         * with a null invoker, so x and y are taken as screen coordinates.
         */
        override fun showYourself() {
            val p = loc ?: getLocation()
            val sz = size
            super.setPopupSize(sz)
            super.show(null, p.x, p.y)
        }

        override val uiComponent: Container
            get() = this

        override fun superSetVisible(vis: Boolean) {
            super.setVisible(vis)
        }

        /**
         * Hide requests go through goAway, as in the window host.
         */
        override fun setVisible(vis: Boolean) {
            if (vis) {
                super.setVisible(vis)
                val w = SwingUtilities.getWindowAncestor(this)
                w?.background = MDColors.TRANSPARENT
            } else {
                if (isVisible) {
                    goAway()
                }
            }
        }

        init {
            System.err.println("setting up popupmenu")
            isLightWeightPopupEnabled = false
            background = MDColors.TRANSPARENT
            isOpaque = false
        }
    }

    /**
     * Hiding does not dispose this dialog, so the same host is reused across shows until another
     * type or setContentPane replaces it.
     */
    inner class PopupDialog(parent: Window?) : JDialog(parent, Dialog.ModalityType.MODELESS), PopupThingy {
        override fun updateFocusingStatus() {
            super.setFocusable(allowFocusing)
            super.setFocusableWindowState(allowFocusing)
        }

        override fun setVisible(b: Boolean) {
            if (b) {
                super.setVisible(b)
            } else {
                if (isVisible) {
                    goAway()
                }
            }
        }

        override fun superSetVisible(b: Boolean) {
            super.setVisible(b)
        }

        fun hideImmediately() {
            if (isVisible) {
                super.setVisible(false)
            }
        }

        override fun showYourself() {
            isVisible = true
        }

        override val uiComponent: Container
            get() = this

        init {
            System.err.println("setting up popup dialog")
            isUndecorated = true
            background = null
        }
    }

    /**
     * Sees events from every window of the application: any window deactivation or state change
     * dismisses; Escape dismisses only while visible and is consumed; a mouse press dismisses
     * unless sticky or its source lies inside the popup, and presses whose source is not a
     * Container are ignored.
     */
    private inner class PopoverDismisser : AWTEventListener {
        override fun eventDispatched(event: AWTEvent) {
            when (event.id) {
                WindowEvent.WINDOW_DEACTIVATED, WindowEvent.WINDOW_STATE_CHANGED -> {
                    this@Popover.goAwayNow()
                }
                KeyEvent.KEY_PRESSED -> {
                    val keyEvent = event as KeyEvent
                    if (keyEvent.keyCode == KeyEvent.VK_ESCAPE && this@Popover.isVisible) {
                        keyEvent.consume()
                        this@Popover.goAwayNow()
                    }
                }
                MouseEvent.MOUSE_PRESSED -> {
                    val src = event.source
                    if (src is Container) {
                        // we need to make sure the event isn't for our popup menu,
                        // or something in that menu!
                        val popup = this@Popover.getPopupComponent()
                        if (popup != null && (popup.uiComponent.isAncestorOf(src) || this@Popover.sticky)) {
                            return
                        }
                        // by default, this popover goes away
                        this@Popover.goAwayNow()
                    }
                }
            }
        }

    }

    companion object {
        private const val OFFSET_Y = 55.0
        private const val OFFSET_X = 40.0
    }

    /**
     * Defaults: side chosen automatically, focusable, not movable, arrow shown; setContentPane
     * then wraps the given container and stores the wrapping panel.
     */
    init {
        this.container = container
        position = PopoverAnchorPosition.ANY
        popoverBorder = PopoverBorder(mdGUI, 5)
        allowFocusing = true
        allowMoving = false
        isDontShowAnchor = false
        setContentPane(this.container)
    }
}
