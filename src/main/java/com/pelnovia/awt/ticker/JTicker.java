/*
 * A Swing component that scrolls a row or column of ticker items by drawing them into an offscreen
 * image. The constructor starts a thread that, every delay milliseconds, adds speed pixels to
 * itemLocation, re-renders and paints at once. Pressing and dragging the mouse halts that motion
 * and moves the strip by hand; releasing resumes it. Rendering, dragging and item changes
 * synchronize on the component. stopTicking ends the thread's loop.
 */
package com.pelnovia.awt.ticker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

public class JTicker extends JComponent implements Runnable {

    /**
     * Monitor for the timed pause between frames. stopTicking notifies it so the thread wakes at
     * once instead of finishing its delay.
     */
    private String WAIT_LOCK = "asdf";

    /* size of the ticker */
    private Dimension size;

    /* backing image for rendering contents of ticker */
    private Image bim = null;
    private Graphics bg = null;

    /* array of ticker items */
    private TickerItem[] items;
    /**
     * Last measured length of each item along the scroll direction, kept parallel to items. The
     * value 100 is a placeholder until the item is first rendered.
     */
    private int[] itemSizes;

    private Image slidingImage = null;

    private int currentItem = 0;
    /**
     * Pixels by which currentItem's leading edge has scrolled past the left or top edge. Negative
     * values are folded back onto earlier items by renderTicker.
     */
    private int itemLocation = 0;

    /* spacing detail of the ticker, two pixels traveled every 100ms default */
    protected int speed = 2; // pixels to move each cycle
    protected int delay = 100;

    /* alignment detail of the ticker */
    private boolean horizontal = true;
    private boolean autoOrientation = true;

    /**
     * Previous pointer position while a press or drag is in progress, or null. The thread only
     * advances while it is null.
     */
    private Point lastPress = null;

    private boolean isActive = true;

    public JTicker() {
        size = getSize();
        items = new TickerItem[0];
        itemSizes = new int[0];
        Thread tickerThread = new Thread(this);
        tickerThread.start();

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                fireMouseClicked(evt.getPoint());
            }

            public void mouseReleased(MouseEvent evt) {
                fireMouseReleased(evt.getPoint());
            }

            public void mouseExited(MouseEvent evt) {
                fireMouseExited(evt.getPoint());
            }

            public void mousePressed(MouseEvent evt) {
                toFront();
                // Because lastPress is null at a press, this only records the point. That gives
                // the next drag a reference and halts automatic scrolling until release.
                fireMouseDragged(evt.getPoint());
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                fireMouseDragged(evt.getPoint());
            }
        });
    }

    public void setVertical() {
        horizontal = false;
        autoOrientation = false;
    }

    public void setHorizontal() {
        horizontal = true;
        autoOrientation = false;
    }

    final void fireMouseExited(Point p) {
    }

    final void fireMouseReleased(Point p) {
        lastPress = null;
    }

    final void toFront() {
        Component p = this;
        while (p != null && !(p instanceof Window)) {
            p = p.getParent();
        }
        if (p != null) {
            ((Window) p).toFront();
        }
    }

    final synchronized void fireMouseDragged(Point p) {
        if (lastPress != null) {
            // The content moves with the pointer: dragging right by 15 pixels lowers itemLocation
            // by 15, and renderTicker handles the offset going negative.
            int difference = horizontal ? p.x - lastPress.x : p.y - lastPress.y;
            if (difference != 0) {
                itemLocation -= difference;
                renderTicker();
                paintMe();
            }
        }
        lastPress = p;
    }

    final void fireMouseClicked(Point p) {
        TickerItem item = getItemAt(p);
        if (item == null) {
            getToolkit().beep();
        } else {
            System.err.println("clicked on: " + item);
        }
    }

    /**
     * implementation of runnable to move the ticker
     */
    public void run() {
        while (isActive) {
            try {
                // Skipped while a press or drag is in progress. The advance, render and paint run
                // together under the component lock, so a drag or an item replacement cannot
                // interleave with them.
                if (lastPress == null) {
                    synchronized (this) {
                        itemLocation += speed;
                        renderTicker();
                        paintMe();
                    }
                }
                // sleep
                synchronized (WAIT_LOCK) {
                    try {
                        // Waiting rather than sleeping lets stopTicking cut the delay short;
                        // isActive is checked again when the loop repeats.
                        WAIT_LOCK.wait(delay);
                    } catch (Throwable t) {
                        t.printStackTrace(System.err);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    public void stopTicking() {
        isActive = false;
        synchronized (WAIT_LOCK) {
            try {
                WAIT_LOCK.notifyAll();
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }
    }

    public void setBounds(int nx, int ny, int nw, int nh) {
        // The Dimension captured in the constructor is updated in place, because renderTicker
        // sizes the backing image from it.
        synchronized (this) {
            // update the size
            size.width = nw;
            size.height = nh;
            // Unless an orientation was fixed through setVertical or setHorizontal,
            // taller-than-wide bounds make the ticker vertical; square bounds stay horizontal.
            if (autoOrientation) {
                if (size.width < size.height) {
                    horizontal = false;
                } else {
                    horizontal = true;
                }
            }
            // throw out the backing image
            bim = null;
            paintMe();
        }
        // call the superclass setter
        super.setBounds(nx, ny, nw, nh);
    }

    /**
     * replace the array of ticker items (deleting any old ones)
     */
    public synchronized void replaceTickerItems(TickerItem[] newItems) {
        items = newItems;
        // Only an out-of-range current item resets the scroll; otherwise the position stays at the
        // same index within the new items.
        if (currentItem >= items.length) {
            currentItem = 0;
            itemLocation = 0;
        }
        // create the itemSize array
        // we'll fill out the desired size routine later
        itemSizes = new int[items.length];
        for (int i = 0; i < itemSizes.length; i++) {
            itemSizes[i] = 100;
        }
    }

    /**
     * add a new TickerItem
     */
    public synchronized void addTickerItem(TickerItem item) {
        TickerItem[] newItems = new TickerItem[items.length + 1];
        int[] newItemSizes = new int[newItems.length];
        System.arraycopy(items, 0, newItems, 0, items.length);
        if (itemSizes != null) {
            System.arraycopy(itemSizes, 0, newItemSizes, 0, itemSizes.length);
        }
        // add it to the end of the list
        // we'll fill out the desired size routine later
        newItemSizes[newItemSizes.length - 1] = 100;
        newItems[newItems.length - 1] = item;
        items = newItems;
        itemSizes = newItemSizes;
    }

    /**
     * render the content of the ticker.
     */
    public synchronized void paintComponent(Graphics g) {
        // Renders first when no image exists, even without a Graphics to draw on, so the buffer is
        // ready for a later paint.
        if (bim == null) {
            renderTicker();
        }
        if (g == null) return;
        if (bim == null) return;
        g.drawImage(bim, 0, 0, null);
    }

    /**
     * paint the component now (in-thread)
     */
    private void paintMe() {
        Graphics g = getGraphics();
        paintComponent(g);
        if (g != null) g.dispose();
    }

    /**
     * get the item at the mouse point specified
     */
    private synchronized TickerItem getItemAt(Point p) {
        // Walks items from currentItem without wrapping, starting at -itemLocation and using sizes
        // from the last render. For example, an offset of 30 and a first size of 100 put every
        // point with x below 70 on currentItem. It returns null past the last item or the visible
        // length.
        if (horizontal) {
            int currentX = -itemLocation;
            int itemNum = currentItem;

            while (currentX < size.width && itemNum < itemSizes.length) {
                currentX += itemSizes[itemNum];

                if (p.x < currentX) {
                    return items[itemNum];
                }
                itemNum++;
            }
        } else {
            int currentY = -itemLocation;
            int itemNum = currentItem;

            while (currentY < size.height && itemNum < itemSizes.length) {
                currentY += itemSizes[itemNum];

                if (p.y < currentY) {
                    return items[itemNum];
                }
                itemNum++;
            }
        }
        return null;
    }

    /**
     * generate the image for the ticker in the backing buffer
     */
    protected void renderTicker() {
        int bimLoc = 0;
        if (bim == null) {
            // An empty size cannot hold an image. createImage also yields null while the component
            // is not displayable, so rendering waits until later.
            if (size.width <= 0 || size.height <= 0) return;
            bim = createImage(size.width, size.height);
            if (bim == null) return;
            bg = bim.getGraphics();
            bg.setFont(new Font("Dialog", Font.BOLD, 12));
        }
        bg.setColor(getBackground());
        bg.fillRect(0, 0, size.width, size.height);

        if (items.length <= 0) return;

        // Folds a negative offset onto earlier items, wrapping from the first item to the last. An
        // offset of -30 with a previous item of size 100 becomes offset 70 on that item.
        while (itemLocation < 0) {
            currentItem--;
            if (currentItem < 0) currentItem = items.length - 1;
            itemLocation += itemSizes[currentItem];
        }

        if (horizontal) {
            int currentX = -itemLocation;
            int itemNum = currentItem;
            int idle = 0;

            // Renders items in cyclic order until the visible length is filled, storing each
            // returned length as that item's size.
            while (currentX < size.width && itemNum < items.length && itemNum < itemSizes.length) {
                itemSizes[itemNum] = items[itemNum].render(bg, currentX, 0, true, size.height);
                currentX += itemSizes[itemNum];

                // Once the current item has scrolled completely off, the next one becomes current
                // at offset 0. For example, width 100 at offset 102 gives -2 here.
                if (itemNum == currentItem && currentX < 0) {
                    currentItem++;
                    if (currentItem >= items.length) currentItem = 0;
                    itemLocation = 0;
                }

                bg.setColor(Color.gray);
                bg.drawLine(currentX, 0, currentX, size.height);

                // Counts consecutive zero-length items. After as many of them as there are items,
                // the position cannot advance, so the loop stops instead of spinning.
                if (itemSizes[itemNum] > 0) {
                    idle = 0;
                } else if (++idle >= items.length) {
                    break;
                }

                itemNum++;
                if (itemNum >= items.length) itemNum = 0;
            }
        } else {
            int currentY = -itemLocation;
            int itemNum = currentItem;
            int idle = 0;

            while (currentY < size.height && itemNum < items.length && itemNum < itemSizes.length) {
                itemSizes[itemNum] = items[itemNum].render(bg, 0, currentY, false, size.width);
                currentY += itemSizes[itemNum];

                if (itemNum == currentItem && currentY < 0) {
                    currentItem++;
                    if (currentItem >= items.length) currentItem = 0;
                    itemLocation = 0;
                }

                bg.setColor(Color.gray);
                bg.drawLine(0, currentY, size.width, currentY);

                if (itemSizes[itemNum] > 0) {
                    idle = 0;
                } else if (++idle >= items.length) {
                    break;
                }

                itemNum++;
                if (itemNum >= items.length) itemNum = 0;
            }
        }
    }
}
