/*
 * Provides AWT and Swing helpers for grid-bag layout constraints, image loading, ancestor lookup,
 * window sizing and placement, painting, hex colour conversion and input-event classification,
 * plus extension members on Insets, Rectangle, Component and JPopupMenu. The getConstraints and
 * getC overloads each fill and return one shared GridBagConstraints held in a private field, so
 * every call overwrites the values handed out by the previous one. The window helpers all route
 * through the six-argument setupWindow, which packs the window, chooses a size, centres it on a
 * visible parent or the default screen, and clamps the result to the screen holding the window's
 * centre. The popup-menu extensions read or change the menu's children while holding the AWT tree
 * lock.
 */
package com.pelnovia.awt

import com.zaltaria.util.AppDebug
import com.zaltaria.util.StringUtils
import com.pelnovia.util.Platform
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.Frame
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.GridBagConstraints
import java.awt.Image
import java.awt.Insets
import java.awt.MediaTracker
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.IOException
import java.io.PrintStream
import javax.swing.AbstractAction
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPopupMenu
import javax.swing.JSeparator
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

object AwtUtil {
    // AWT helper routines
    const val DEFAULT_INSET: Int = 0
    const val DEFAULT_X_INSET: Int = 2
    /**
     * Created lazily on first use and reused by every constraint builder, so a returned object
     * must be used (for example passed to add) before the next builder call changes it.
     */
    private var c: GridBagConstraints? = null

    @JvmStatic
    @JvmOverloads
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
                       filly: Boolean, align: Int = GridBagConstraints.CENTER): GridBagConstraints? {
        // Fills in the default inset of 0 on all four sides.
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, DEFAULT_INSET)
    }

    @JvmStatic
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
                       filly: Boolean, align: Int, inset: Int): GridBagConstraints? {
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, inset, inset)
    }

    @JvmStatic
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
                       filly: Boolean, align: Int, xinset: Int, yinset: Int): GridBagConstraints? {
        // The insets are passed as top, left, bottom, right, so xinset 4 and yinset 2 give
        // Insets(2, 4, 2, 4).
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, yinset, xinset, yinset, xinset)
    }

    @JvmStatic
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
                       filly: Boolean, topInset: Int, leftInset: Int, botInset: Int, rightInset: Int): GridBagConstraints? {
        // Supplies CENTER as the anchor while keeping the caller's fill flags and per-side insets.
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, GridBagConstraints.CENTER,
                topInset, leftInset, botInset, rightInset)
    }

    @JvmStatic
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, topInset: Int, leftInset: Int, botInset: Int, rightInset: Int): GridBagConstraints? {
        // Fills in both directions and anchors at CENTER.
        return getConstraints(x, y, weightx, weighty, width, height, true, true,
                GridBagConstraints.CENTER, topInset, leftInset, botInset, rightInset)
    }

    @JvmStatic
    fun getConstraints(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
                       filly: Boolean, align: Int, topInset: Int, leftInset: Int, botInset: Int, rightInset: Int): GridBagConstraints? {
        // All full-argument builders share this lazy creation, so they hand out the same object.
        if (c == null) {
            c = GridBagConstraints()
        }
        val gbc = c!!
        gbc.gridx = x
        gbc.gridy = y
        gbc.weightx = weightx.toDouble()
        gbc.weighty = weighty.toDouble()
        gbc.gridwidth = width
        gbc.gridheight = height
        gbc.anchor = align
        gbc.insets = Insets(topInset, leftInset, botInset, rightInset)
        // Internal padding is reset to zero because the shared object may still carry padding from
        // an earlier getC call.
        gbc.ipadx = 0
        gbc.ipady = 0
        // Fill is chosen from the two flags: both true gives BOTH, only fillx gives HORIZONTAL,
        // only filly gives VERTICAL, neither gives NONE.
        if (fillx && filly) {
            gbc.fill = GridBagConstraints.BOTH
        } else if (fillx) {
            gbc.fill = GridBagConstraints.HORIZONTAL
        } else if (filly) {
            gbc.fill = GridBagConstraints.VERTICAL
        } else {
            gbc.fill = GridBagConstraints.NONE
        }
        return c
    }

    @JvmStatic
    fun getC(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, padx: Int, pady: Int, topInset: Int, leftInset: Int, botInset: Int, rightInset: Int): GridBagConstraints? {
        if (c == null) {
            c = GridBagConstraints()
        }
        val gbc = c!!
        gbc.gridx = x
        gbc.gridy = y
        gbc.weightx = weightx.toDouble()
        gbc.weighty = weighty.toDouble()
        gbc.gridwidth = width
        gbc.gridheight = height
        // This variant always fills BOTH and anchors at CENTER; only the internal padding and
        // insets vary.
        gbc.anchor = GridBagConstraints.CENTER
        gbc.insets = Insets(topInset, leftInset, botInset, rightInset)
        gbc.fill = GridBagConstraints.BOTH
        gbc.ipadx = padx
        gbc.ipady = pady
        return c
    }

    val noInsets: Insets = Insets(0, 0, 0, 0)

    val tallInsets: Insets = Insets(2, 0, 2, 0)

    const val WINDOW_BOTTOM_RIGHT: Int = 0
    const val WINDOW_BOTTOM_LEFT: Int = 1
    const val WINDOW_TOP_LEFT: Int = 2
    const val WINDOW_TOP_RIGHT: Int = 3
    const val WINDOW_CENTER: Int = 4

    /**
     * Unlike the getConstraints builders, this one stores the given Insets object itself rather
     * than building a new one, and it leaves ipadx and ipady as an earlier call set them.
     */
    @JvmStatic
    fun getC(x: Int, y: Int, weightx: Float, weighty: Float, width: Int, height: Int, fillx: Boolean,
             filly: Boolean, align: Int, insets: Insets?): GridBagConstraints? {
        if (c == null) {
            c = GridBagConstraints()
        }
        val gbc = c!!
        gbc.gridx = x
        gbc.gridy = y
        gbc.weightx = weightx.toDouble()
        gbc.weighty = weighty.toDouble()
        gbc.gridwidth = width
        gbc.gridheight = height
        gbc.anchor = align
        gbc.insets = insets
        if (fillx && filly) {
            gbc.fill = GridBagConstraints.BOTH
        } else if (fillx) {
            gbc.fill = GridBagConstraints.HORIZONTAL
        } else if (filly) {
            gbc.fill = GridBagConstraints.VERTICAL
        } else {
            gbc.fill = GridBagConstraints.NONE
        }
        return c
    }

    @JvmStatic
    fun loadImage(base: Class<*>, imageFileName: String): Image? {
        // Any exception from the three-argument loader, including IOException, becomes null, so
        // callers cannot tell a missing resource from a failure.
        try {
            return loadImage(base, imageFileName, null)
        } catch (e: Exception) {
            return null
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun loadImage(imageFileName: String): Image? {
        // The resource name is resolved against AwtUtil's own class, so relative names are looked
        // up in this package.
        return loadImage(AwtUtil::class.java, imageFileName)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun loadImage(base: Class<*>, imageFileName: String, comp: Component?): Image? {
        // tries to find resources such as images on the classpath, and returns them
        val url = base.getResource(imageFileName)
        if (url != null) {
            val tk = Toolkit.getDefaultToolkit()
            // Toolkit.getImage returns at once and the pixels may load later; passing a component
            // makes the MediaTracker below block until loading finishes.
            val returnImage = tk.getImage(url)
            if (comp != null) {
                val mt = MediaTracker(comp)
                mt.addImage(returnImage, 0)
                try {
                    mt.waitForAll()
                } catch (e: Exception) {
                    // A failed or interrupted wait is only logged, and the possibly incomplete
                    // image is still returned.
                    System.err.println("Image tracker error.")
                }
            }
            return returnImage
        }
        return null
    }

    @JvmStatic
    fun getTopmostParent(component: Component?): Component? {
        if (component == null) {
            return null
        }
        var parent: Component = component
        // Stops at the first Frame, or at the root when there is no Frame, so this never returns
        // null for a non-null input; a Frame passed in is returned itself.
        while (parent !is Frame && parent.parent != null) {
            parent = parent.parent
        }
        return parent
    }

    @JvmStatic
    fun getDialog(component: Component?): Dialog? {
        if (component == null) {
            return null
        }
        var parent: Component = component
        // Returns null when the chain ends without any Dialog, including when the input is itself
        // a root that is not a Dialog.
        while (parent !is Dialog) {
            if (parent.parent == null) {
                return null
            }
            parent = parent.parent!!
        }
        return parent
    }

    @JvmStatic
    fun getFrame(component: Component?): Frame? {
        if (component == null) {
            return null
        }
        var parent: Component = component
        while (parent !is Frame) {
            if (parent.parent == null) {
                return null
            }
            parent = parent.parent!!
        }
        return parent
    }

    @JvmStatic
    fun getClosestFrameOrDialogAncestor(component: Component?): Component? {
        if (component == null) {
            return null
        }
        var parent: Component = component
        // Unlike getDialog, this accepts only JDialog rather than any Dialog, and it returns the
        // root component rather than null when neither kind is found.
        while (parent !is Frame && parent !is JDialog) {
            if (parent.parent == null) {
                return parent
            }
            parent = parent.parent!!
        }
        return parent
    }

    @JvmStatic
    fun getJFrame(component: Component?): JFrame? {
        if (component == null) {
            return null
        }
        var parent: Component = component
        while (parent !is JFrame) {
            if (parent.parent == null) {
                return null
            }
            parent = parent.parent!!
        }
        return parent
    }

    @JvmStatic
    fun getWindow(c: Component?): Window? {
        if (c == null) return null
        if (c is Window) return c
        // For a component not yet inside any window this yields null.
        return SwingUtilities.getWindowAncestor(c)
    }

    @JvmStatic
    fun centerWindow(win: Window) {
        val size = win.size
        // The window's current size is kept unless either side is 5 or less, in which case
        // setupWindow substitutes the preferred size with a 250-pixel minimum; with no parent it
        // lands in the middle of the default screen.
        setupWindow(win, size.width, size.height, 0, 0, null)
    }

    @JvmStatic
    fun setWindowPosition(win: Window, position: Int) {
        // Centring first gives the window a clamped size and a fallback position, so WINDOW_CENTER
        // or any unknown value just keeps the centred result.
        centerWindow(win)
        // centerWindow centres the window on the default screen; a corner position moves it there.
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.getBounds()
        // On Mac the top positions are moved down 24 pixels to clear the menu bar; the bottom
        // positions get no such offset.
        val top = screen.y + if (Platform.isMac()) 24 else 0
        when (position) {
            // Example: a 1920x1080 screen at the origin and a 400x300 window give location (1520,
            // 780).
            WINDOW_BOTTOM_RIGHT -> win.setLocation(screen.x + screen.width - win.width, screen.y + screen.height - win.height)
            WINDOW_BOTTOM_LEFT -> win.setLocation(screen.x, screen.y + screen.height - win.height)
            WINDOW_TOP_LEFT -> win.setLocation(screen.x, top)
            WINDOW_TOP_RIGHT -> win.setLocation(screen.x + screen.width - win.width, top)
        }
    }

    @JvmStatic
    fun setWindowPosition(child: Window, parent: Component?) {
        val sz = child.size
        // Keeps the current size and centres the child over the parent when the parent's window is
        // visible.
        setupWindow(child, sz.width, sz.height, 0, 0, parent)
    }

    @JvmStatic
    fun setupWindow(child: Window, position: Int) {
        // Width and height 0 make setupWindow use the preferred size before the corner placement
        // is applied.
        setupWindow(child, 0, 0, 0, 0, null)
        setWindowPosition(child, position)
    }

    @JvmStatic
    fun setupWindow(child: Window, parent: Component?) {
        setupWindow(child, 0, 0, 0, 0, parent)
    }

    @JvmStatic
    fun setupWindow(child: Window, x: Int, y: Int) {
        setupWindow(child, x, y, 0, 0, null)
    }

    @JvmStatic
    fun setupWindow(child: Window, width: Int, height: Int, position: Int) {
        setupWindow(child, width, height, 0, 0, null)
        setWindowPosition(child, position)
    }

    @JvmStatic
    fun setupWindow(child: Window, width: Int, height: Int, x: Int, y: Int, parent: Component? = null) {
        var width = width
        var height = height
        var x = x
        var y = y
        // Top margin added on Mac when the window is kept within a screen, so it is not placed
        // under the menu bar.
        val menuBarAffordance = if (Platform.isMac()) 24 else 0
        // set defaults
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val defaultScreen = ge.defaultScreenDevice
        var windowScreen = defaultScreen
        // ensure we have proper width and height
        child.pack()
        // A side of 5 or less counts as unspecified; then the preferred size is used with each
        // side raised to at least 250, so a preferred 180x400 becomes 250x400.
        if (width > 5 && height > 5) {
            // keep the proposed width and height
        } else {
            val tmpSz = child.preferredSize
            width = max(250.0, tmpSz.width.toDouble()).toInt()
            height = max(250.0, tmpSz.height.toDouble()).toInt()
        }
        // Position (0, 0) counts as unspecified, so a window asked to sit exactly at the origin is
        // centred instead.
        if (x != 0 || y != 0) {
            // we have specific positions. keep these
        } else {
            // A parent that is null, has no window, or whose window is hidden falls through to
            // centring on the default screen.
            val parentWindow = getWindow(parent)
            // we don't have specific positions, we can infer them based on parent position
            val proposedScreen: Rectangle
            if (parentWindow != null && parentWindow.isVisible) {
                proposedScreen = parentWindow.bounds
                // Example: a parent window whose centre is (500, 400) and a child of 300x200 give
                // (350, 300).
                x = (proposedScreen.centerX.toInt()) - (width / 2)
                y = (proposedScreen.centerY.toInt()) - (height / 2)
            } else {
                // set alignment based on default
                proposedScreen = defaultScreen.defaultConfiguration.getBounds()
                // the default configuration bounds could be at e.g. -1000, -1000 if we are in
                // full display mode. Consequently, we adjust to that location
                x = proposedScreen.x + proposedScreen.width / 2 - width / 2
                y = proposedScreen.y + proposedScreen.height / 2 - height / 2
            }
        }
        // ensure it is visible on the screen. This will handle both single-monitor
        // window location and central window placement.
        val centerX = x + width / 2
        val centerY = y + height / 2
        for (graphicsDevice in ge.screenDevices) {
            val screenRect = graphicsDevice.defaultConfiguration.getBounds()
            if (screenRect.contains(centerX, centerY)) {
                windowScreen = graphicsDevice
                break
            }
        }
        val displayRect = windowScreen.defaultConfiguration.getBounds()
        // now we bind the x and y and ensure it is visible on the screen
        // containing the upper left corner of the screen
        x = max(displayRect.x.toDouble(), min(x.toDouble(), (displayRect.x + displayRect.width - width).toDouble())).toInt()
        y = max((displayRect.y + menuBarAffordance).toDouble(), min(y.toDouble(), (displayRect.y + displayRect.height - height).toDouble())).toInt()
        // finally we bound the width and height based on the screen size
        width = min(width.toDouble(), (displayRect.width - x + displayRect.x).toDouble()).toInt()
        // Width and height are cut to the space left to the right of and below the clamped corner,
        // so a 2000-wide window on a 1920-wide screen ends at x 0 with width 1920.
        height = min(height.toDouble(), (displayRect.height - y + displayRect.y).toDouble()).toInt()
        AppDebug.DEBUG.log("Setting size of window " + child.name + " to location (" + x + ", " + y + ") and size (" + width + " x " + height + ") on display " + windowScreen.getIDstring() + " with bounds " + displayRect)
        // Location is set before size, and both follow the pack above, so the explicit size
        // replaces the packed one.
        child.setLocation(x, y)
        child.setSize(width, height)
    }

    @JvmStatic
    fun setupWindow(child: Window, width: Int, height: Int, parent: Component?) {
        setupWindow(child, width, height, 0, 0, parent)
    }

    @JvmStatic
    fun dumpSizingInformation(out: PrintStream, prefix: String?, c: Component?, depthLimit: Int) {
        var prefix = prefix
        var depthLimit = depthLimit
        if (prefix == null) {
            // A null prefix is treated as empty; a null component prints nothing.
            prefix = ""
        }
        if (c == null) return
        val min = c.minimumSize
        val prefSz = c.preferredSize
        out.println(prefix + c.javaClass.getSimpleName() + ":" + c.name + ":min=(" + min.width + "," + min.height + ");:pref=(" + prefSz.width + "," + prefSz.height + ");")
        // Each level prints its component and then recurses with a limit one lower and two more
        // spaces of indent; a limit of 0 prints only c, a limit of 1 adds its direct children.
        if (depthLimit <= 0) {
            return
        }
        if (c is Container) {
            depthLimit--
            for (subcomp in c.components) {
                dumpSizingInformation(out, "$prefix  ", subcomp, depthLimit)
            }
        }
    }

    @JvmStatic
    fun enableAntiAliasing(g: Graphics?): Graphics2D? {
        // Returns the same Graphics object with the hints set, or null when it is not a
        // Graphics2D, in which case nothing is changed.
        if (g is Graphics2D) {
            val g2 = g
            try {
                // We first collect all the desktop rendering hints,
                // then we add anti-aliasing hints
                val tk = Toolkit.getDefaultToolkit()
                val descHints = tk.getDesktopProperty("awt.font.desktophints")
                // The desktop's own font hints are applied first so that the two anti-aliasing
                // hints set next take precedence over them.
                if (descHints is Map<*, *>) {
                    // this should be a mapping from the rendering hint key to its value
                    g2.addRenderingHints(descHints as Map<*, *>?)
                }
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON)
            } catch (err: NoSuchMethodError) {
                System.err.println("error invoking rendering hint: " + err)
            }
            return g2
        }
        return null
    }

    @JvmStatic
    fun drawHashOverArea(g: Graphics2D, x: Int, y: Int, width: Int, height: Int) {
        val slashW = 2
        // Each slash is a parallelogram 2 pixels wide whose bottom edge is shifted right by two
        // thirds of the height; for height 30 the top spans x..x+2 and the bottom x+20..x+22.
        val slashShift = 2 * height / 3
        /* slash x points */
        val xpoints = intArrayOf(x, x + slashW, x + slashShift + slashW, x + slashShift, x)
        /* slash y points */
        val ypoints = intArrayOf(y, y, y + height, y + height, y + 0)
        val prevClip = g.getClip()
        // we first clip so we don't exceed the boundaries of our drawing
        g.clipRect(x, y, width, height)
        // 2.5 times 2 gives 5, so slashes start every 5 pixels, leaving 3-pixel gaps between
        // 2-pixel stripes.
        val slashIncrement = 2.5 * slashW // this is to have more space between the slashes
        // first, we move all the points to the left, so our slashes start outside the drawing
        val length = xpoints.size
        for (i in 0..<length) {
            // With height 30 the rightmost point x+22 moves to x-8, so the first slash starts
            // fully left of the clip and the left edge is hatched too.
            xpoints[i] -= (height) // we have slashShift < height, so this ensures we are off screen
        }
        // Then, we draw slashes until we've gone to the right
        while (xpoints[0] <= x + width) {
            g.fillPolygon(xpoints, ypoints, 4)
            // move to the right...
            val length1 = xpoints.size
            for (i in 0..<length1) {
                xpoints[i] += slashIncrement.toInt()
            }
        }
        // The earlier clip is restored so later painting is not limited to this area.
        g.clip = prevClip
    }

    @JvmStatic
    fun colorFromHexString(colorString: String): Color? {
        var colorString = colorString
        // Blank input returns null before any parsing.
        if ((StringUtils.isBlank(colorString))) {
            return null
        }
        // we support two formats. 0xNNNNNN and #NNNNNN
        // convert the # to 0x and process it
        // accept "#RRGGBB" or "0xRRGGBB"
        if (colorString.startsWith("#")) {
            // "#ff8800" becomes "0xff8800"; input with neither prefix, such as "ff8800", falls
            // through and returns null.
            colorString = "0x" + colorString.substring(1)
        }
        if (colorString.startsWith("0x")) {
            try {
                // Trimming happens only after the prefix checks, so leading whitespace before the
                // prefix leads to null; a malformed number is logged and also gives null.
                return Color.decode(colorString.trim { it <= ' ' })
            } catch (nfe: NumberFormatException) {
                System.err.println("Invalid color specification: '$colorString': $nfe")
            }
        }
        return null
    }

    @JvmStatic
    fun hexStringForColor(color: Color?): String {
        if (color == null) {
            // A null colour gives an empty string rather than an exception.
            return ""
        }
        // Output is six lowercase hex digits with no prefix and no alpha, so Color(255, 136, 0)
        // gives "ff8800"; colorFromHexString needs a "#" or "0x" prepended to read it back.
        return String.format("%02x%02x%02x",
                color.red,
                color.green,
                color.blue)
    }

    @JvmStatic
    fun isPopupTrigger(event: InputEvent): Boolean {
        val modifiersEx = event.modifiersEx

        // Only mouse presses are checked; releases, clicks and key events always return false.
        if (event.id == MouseEvent.MOUSE_PRESSED && event is MouseEvent) {
            // first, we add a hook to determine if this is a multi-button mouse
            if (modifiersEx and (InputEvent.BUTTON2_DOWN_MASK or InputEvent.BUTTON3_DOWN_MASK) != 0) {
                return true
            }
            if (Platform.isMac()) {
                // On Mac a control-click also counts as a popup request.
                if (event.isControlDown()) {
                    return true
                }
            }
            if (event.isPopupTrigger()) {
                return true
            }
            if (SwingUtilities.isRightMouseButton(event)) {
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun isSelectionToggleEvent(event: InputEvent): Boolean {
        var isSelectionEventType = false
        if (event is MouseEvent) {
            isSelectionEventType = true
        } else if (event is KeyEvent) {
            // Mouse events of any kind qualify, but a key event qualifies only for the space key.
            isSelectionEventType = event.keyCode == KeyEvent.VK_SPACE
        }

        if (!isSelectionEventType) {
            return false
        }

        // if this is a multi-selection event, and we are binding for control (windows, linux, etc), then
        // the ctrl key was being held down. Otherwise, we are from a mac and had the CMD button down and
        // control is equivalent
        return if (Platform.isMac()) event.isMetaDown() else event.isControlDown()
    }

    @JvmStatic
    fun isSelectionExtensionEvent(event: InputEvent): Boolean {
        if (event is MouseEvent) {
            return event.isShiftDown()
        }
        if (event is KeyEvent) {
            // A key event extends the selection only as shift plus space; any shifted mouse event
            // does.
            return event.isShiftDown() && event.keyCode == KeyEvent.VK_SPACE
        }
        return false
    }

    @JvmStatic
    fun isDoubleClick(event: InputEvent): Boolean {
        // Only the release counts, and any click count above 1, including triple clicks,
        // qualifies.
        return event is MouseEvent && event.getID() == MouseEvent.MOUSE_RELEASED && event.clickCount > 1
    }
}

/**
 * Sum of the left and right insets, i.e. the width they take from a component.
 */
val Insets.totalHorizontal: Int
    get() = left + right

val Insets.totalVertical: Int
    get() = top + bottom

val Rectangle.atZero: Rectangle
    get() = Rectangle(Point(0, 0), this.size)

fun Rectangle.rightSubrect(width: Int): Rectangle =
    Rectangle(this.x + this.width - width, this.y, width, this.height)

fun Rectangle.leftSubrect(width: Int): Rectangle =
    Rectangle(this.x, this.y, width, this.height)

fun Rectangle.topSubrect(height: Int): Rectangle =
    Rectangle(this.x, this.y, this.width, height)

fun Rectangle.bottomSubrect(height: Int): Rectangle =
    Rectangle(this.x, this.y + this.height - height, this.width, height)

/**
 * Insets larger than the rectangle produce a negative width or height; nothing clamps them.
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
        // The list starts with the receiver itself and runs outward to the root, nearest ancestor
        // first.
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
    // WHEN_IN_FOCUSED_WINDOW makes the key work while any component in the menu's window has
    // focus; calling this twice just overwrites the same "escapeMenu" entries.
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
    // Only one trailing separator is removed, so two separators at the end leave one behind.
    synchronized(treeLock) {
        val lastComp = components.lastOrNull()
        if (lastComp is JSeparator) {
            remove(lastComp)
        }
    }
}

fun JPopupMenu.addNonDuplicatingSeparator() {
    // The child list is read under the tree lock; no separator is added to an empty menu or right
    // after another separator.
    synchronized(treeLock) {
        val it = components
        if (it.isEmpty()) {
            return
        }
        if (it.last() is JSeparator) {
            return
        }
    }
    // The separator is added after the lock is released.
    addSeparator()
}
