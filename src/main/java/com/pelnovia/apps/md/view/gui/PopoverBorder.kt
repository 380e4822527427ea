/*
 * Swing border that draws a rounded bubble with a stretched drop shadow and an optional triangular
 * arrow on one side. getBorderInsets reserves room for the shadow plus the arrow so the
 * component's content sits inside the bubble. childClipShape turns a paint rectangle into bubble
 * and arrow shapes, reusing the last result until the rectangle or anchor changes. paintBorder
 * clips to everything outside the bubble to paint the shadow, outlines and arrow fill, then
 * restores the clip and fills the bubble with the background.
 */
package com.pelnovia.apps.md.view.gui

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Insets
import java.awt.Paint
import java.awt.Polygon
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Area
import java.awt.geom.RoundRectangle2D
import javax.swing.border.Border
import kotlin.math.roundToInt

/**
 * A border for adding a "popover" effect to a component.
 *
 * Anchor positions: 1 = top, 3 = right, 5 = bottom, 7 = left; anything else has no arrow.
 */
class PopoverBorder @JvmOverloads constructor(mdGUI: PelnoviaGUI, anchorPosition: Int = 5) : Border {
  /**
   * These paints are read on every paint, so reassigning them shows on the next repaint.
   */
  var background: Paint
  var triangleBackground: Paint
  var borderColor: Paint
  private val shadowImage: StretchableImage
  private val shadowInsets: Insets
  private var anchorPosition = 0
  /**
   * Last computed layout, returned again while matchesLayout agrees.
   */
  private var cachedDimensions: PopoverDimensions? = null

  init {
    val colors = mdGUI.colors
    this.background = colors.popoverBG
    this.triangleBackground = colors.popoverTriangleBG
    this.borderColor = colors.popoverBorder
    this.anchorPosition = anchorPosition
    shadowInsets = Insets(6, 8, 10, 8)
    val shadow: Image = mdGUI.images.getImage("/com/pelnovia/apps/md/view/gui/images/popover-shadow.png")
    shadowImage = StretchableImage(shadow, shadowInsets)
  }

  override fun getBorderInsets(c: Component): Insets {
    return getBorderInsets(null)
  }

  /**
   * Allows you to reuse an insets instance to save creating a new instance every time.
   * If an insets instance is passed in it will be filled and then returned. If
   * null then a new instance will be created and returned.
   */
  fun getBorderInsets(insets: Insets?): Insets {
    // With shadow insets 6/8/10/8: anchor 5 adds max(0, 16 - 10) = 6 at the bottom giving (6, 8,
    // 16, 8); anchor 1 adds 10 on top giving (16, 8, 10, 8); anchors 3 and 7 add the full 16 to
    // their side giving 24; any other anchor returns the bare shadow insets.
    var insets = insets
    if (insets == null) insets = Insets(0, 0, 0, 0)
    var triangleLeft = 0
    var triangleRight = 0
    var triangleTop = 0
    var triangleBottom = 0

    when (this.anchorPosition) {
      // On top and bottom the arrow overlaps the shadow margin, so only the part of
      // TRIANGLE_HEIGHT beyond that margin is added.
      1 -> triangleTop = Math.max(0, TRIANGLE_HEIGHT - shadowInsets.top)
      7 -> triangleLeft = TRIANGLE_HEIGHT
      5 -> triangleBottom = Math.max(0, TRIANGLE_HEIGHT - shadowInsets.bottom)
      3 -> triangleRight = TRIANGLE_HEIGHT
    }

    insets.set(
      triangleTop + shadowInsets.top,
      triangleLeft + shadowInsets.left,
      triangleBottom + shadowInsets.bottom,
      triangleRight + shadowInsets.right
    )

    return insets
  }

  override fun isBorderOpaque(): Boolean {
    return false
  }

  /**
   * Figures out the dimensions of a popover with the given layout, x, y, width, height.
   * Used during painting.  Also calculates a clipping Area for the child component.
   */
  fun childClipShape(arrowPosition: Int, x: Int, y: Int, width: Int, height: Int): PopoverDimensions {
    // The cache key includes the anchor, so after setAnchorPosition the next call rebuilds the
    // shapes.
    if (this.cachedDimensions != null) {
      if (this.cachedDimensions!!.matchesLayout(arrowPosition, x, y, width, height)) {
        return this.cachedDimensions!!
      }
    }

    val midX = x + width / 2
    val midY = y + height / 2

    val arrow: Polygon
    val popover: RoundRectangle2D

    // Each arrow is a triangle 2 * TRIANGLE_HEIGHT wide at its base and TRIANGLE_HEIGHT deep,
    // centred on the anchored side with its tip on the outer edge; the bubble gives up that depth
    // on that side.
    when (this.anchorPosition) {
      1 -> {
        val xPoints = intArrayOf(midX - TRIANGLE_HEIGHT, midX, midX + TRIANGLE_HEIGHT)
        val yPoints = intArrayOf(y + TRIANGLE_HEIGHT, y, y + TRIANGLE_HEIGHT)
        arrow = Polygon(xPoints, yPoints, 3)
        popover = RoundRectangle2D.Double(
          shadowInsets.left.toDouble(),
          TRIANGLE_HEIGHT.toDouble(),
          (width - 1 - shadowInsets.left - shadowInsets.right).toDouble(),
          (height - 1 - TRIANGLE_HEIGHT - shadowInsets.bottom).toDouble(),
          BORDER_RADIUS.toDouble(),
          BORDER_RADIUS.toDouble()
        )
      }

      3 -> {
        val xPoints = intArrayOf(x + width - TRIANGLE_HEIGHT, x + width, x + width - TRIANGLE_HEIGHT)
        val yPoints = intArrayOf(midY - TRIANGLE_HEIGHT, midY, midY + TRIANGLE_HEIGHT)
        arrow = Polygon(xPoints, yPoints, 3)
        popover = RoundRectangle2D.Double(
          shadowInsets.left.toDouble(),
          shadowInsets.top.toDouble(),
          (width - 1 - TRIANGLE_HEIGHT - shadowInsets.left).toDouble(),
          (height - 1 - shadowInsets.top - shadowInsets.bottom).toDouble(),
          BORDER_RADIUS.toDouble(),
          BORDER_RADIUS.toDouble()
        )
      }

      // For x = y = 0, width 200, height 100: arrow points (84, 84), (100, 100), (116, 84); bubble
      // at (8, 6) sized 183 by 100 - 6 - 16 = 78, so its bottom edge at 84 meets the arrow's base.
      5 -> {
        val xPoints = intArrayOf(midX - TRIANGLE_HEIGHT, midX, midX + TRIANGLE_HEIGHT)
        val yPoints = intArrayOf(y + height - TRIANGLE_HEIGHT, y + height, y + height - TRIANGLE_HEIGHT)
        arrow = Polygon(xPoints, yPoints, 3)
        popover = RoundRectangle2D.Double(
          shadowInsets.left.toDouble(),
          shadowInsets.top.toDouble(),
          (width - 1 - shadowInsets.left - shadowInsets.right).toDouble(),
          (height - shadowInsets.top - TRIANGLE_HEIGHT).toDouble(),
          BORDER_RADIUS.toDouble(),
          BORDER_RADIUS.toDouble()
        )
      }

      7 -> {
        val xPoints = intArrayOf(x + TRIANGLE_HEIGHT, x, x + TRIANGLE_HEIGHT)
        val yPoints = intArrayOf(midY - TRIANGLE_HEIGHT, midY, midY + TRIANGLE_HEIGHT)
        arrow = Polygon(xPoints, yPoints, 3)
        popover = RoundRectangle2D.Double(
          TRIANGLE_HEIGHT.toDouble(),
          shadowInsets.top.toDouble(),
          (width - 1 - TRIANGLE_HEIGHT - shadowInsets.right).toDouble(),
          (height - 1 - shadowInsets.top - shadowInsets.bottom).toDouble(),
          BORDER_RADIUS.toDouble(),
          BORDER_RADIUS.toDouble()
        )
      }

      else -> {
        // A single-point polygon keeps arrowShape non-null while enclosing no area, so filling it
        // paints nothing.
        val xPoints = intArrayOf(midX)
        val yPoints = intArrayOf(y)
        arrow = Polygon(xPoints, yPoints, 1)
        popover = RoundRectangle2D.Double(
          shadowInsets.left.toDouble(),
          shadowInsets.top.toDouble(),
          (width - 1 - shadowInsets.left - shadowInsets.right).toDouble(),
          (height - 1 - shadowInsets.top - shadowInsets.bottom).toDouble(),
          BORDER_RADIUS.toDouble(),
          BORDER_RADIUS.toDouble()
        )
      }
    }

    this.cachedDimensions = PopoverDimensions(
      this.anchorPosition, x, y, width, height, shadowInsets, popover, arrow
    )
    return this.cachedDimensions!!
  }

  override fun paintBorder(c: Component, g1: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g = g1 as Graphics2D
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    val d = this.childClipShape(this.anchorPosition, x, y, width, height)

    // clip out the child from the popover
    val oldClip = g.getClip()
    // clip intersects with the existing clip, so the shadow, outlines and arrow fill below reach
    // only pixels outside the bubble.
    g.clip(d.popoverNonContentArea)

    // update the shadow image insets
    shadowImage.insets = this.shadowInsets
    shadowImage.drawStretchedImage(g, d.shadowRect.x, d.shadowRect.y, d.shadowRect.width, d.shadowRect.height)

    // draw the border of the triangle and the bubble
    g.setStroke(BasicStroke(1.0f))
    g.paint = this.borderColor
    g.draw(d.arrowShape)
    g.draw(d.bubbleShape)

    // fill the triangle, then restore the clip shape
    g.paint = this.triangleBackground
    g.fill(d.arrowShape)
    // Restoring the clip first lets the background reach the bubble interior that the clip above
    // excluded.
    g.setClip(oldClip)

    // draw the background of the popover inside the border
    g.paint = this.background
    g.fill(d.bubbleShape)
  }

  fun setAnchorPosition(position: Int) {
    this.anchorPosition = position
  }


  /**
   * Snapshot of one layout: the input rectangle with the bubble and arrow built for it, plus
   * regions derived from them for clipping and shadow placement.
   */
  inner class PopoverDimensions(
    val arrowPosition: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    /** this is the insets around the content area  */
    val insets: Insets,
    /** this is the actual content area  */
    val bubbleShape: RoundRectangle2D,
    val arrowShape: Polygon
  ) {
    val bounds: Rectangle
    val popoverNonContentArea: Area
    val shadowRect: Rectangle

    init {
      this.bounds = Rectangle(x, y, width, height)
      // Whole paint rectangle minus the bubble; paintBorder clips to this.
      this.popoverNonContentArea = Area(this.bounds)
      popoverNonContentArea.subtract(Area(this.bubbleShape))
      // Bubble grown by the shadow insets; for the bubble at (8, 6, 183, 78) above this gives (0,
      // 0, 199, 94).
      shadowRect = Rectangle(
        bubbleShape.x.roundToInt() - shadowInsets.left,
        bubbleShape.y.roundToInt() - shadowInsets.top,
        bubbleShape.width.roundToInt() + shadowInsets.left + shadowInsets.right,
        bubbleShape.height.roundToInt() + shadowInsets.top + shadowInsets.bottom
      )
    }

    fun matchesLayout(arrowPosition: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
      return (arrowPosition == this.arrowPosition && width == this.width && height == this.height && x == this.x && y == this.y)
    }
  }

  companion object {
    /**
     * Used both as the arrow's depth and as half its base width.
     */
    const val TRIANGLE_HEIGHT = 16
    const val TRIANGLE_WIDTH = 32
    const val BORDER_RADIUS = 8
  }
}
