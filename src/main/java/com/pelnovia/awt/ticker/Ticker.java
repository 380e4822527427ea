/*
 * An AWT component that scrolls ticker items in a row or column. A daemon thread adds speed pixels
 * every delay milliseconds and paints an offscreen image at once. Orientation always follows the
 * shape of the bounds. Dragging halts the automatic motion and moves the strip by hand. Rendering,
 * item changes and mouse handling synchronize on the component, while the thread sleeps outside
 * that lock.
 */
package com.pelnovia.awt.ticker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class Ticker extends Component implements Runnable {

    /* size of the ticker */
    private Dimension size;

    /* backing image for rendering contents of ticker */
    private Image bim = null;
    private Graphics bg = null;

    /* array of ticker items */
    private TickerItem[] items;
    /**
     * Measured length of each item along the scroll direction. renderTicker relies on this array
     * staying the same length as items.
     */
    private int[] itemSizes;

    /* detail of where we are at on this pass */
    private Image slidingImage = null;

    private int currentItem = 0;
    /**
     * How far currentItem's leading edge has scrolled past the left or top edge. A negative value
     * is folded back onto earlier items when rendering.
     */
    private int itemLocation = 0;

    /* spacing detail of the ticker, one pixel traveled every 80ms default */
    protected int speed = 1; // pixels to move each cycle
    protected int delay = 80;

    /* alignment detail of the ticker */
    private boolean horizontal = true;

    /* set when the ticker moves on to the next item */
    private boolean pause = false;

    /**
     * Pointer position from the previous drag event, or null. It is set by the first drag event
     * and cleared on release, and while it is set the thread does not advance.
     */
    private Point lastPress = null;

    public Ticker() {
        size = getSize();
        items = new TickerItem[0];
        itemSizes = new int[0];
        Thread tickerThread = new Thread(this);
        // A daemon thread, so the endless scroll loop does not keep the JVM alive once other
        // threads end.
        tickerThread.setDaemon(true);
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
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                fireMouseDragged(evt.getPoint());
            }
        });
    }

    final void fireMouseExited(Point p) {
    }

    final synchronized void fireMouseReleased(Point p) {
        lastPress = null;
    }

    final synchronized void fireMouseDragged(Point p) {
        if (lastPress != null) {
            // Only the x movement is used. Either sign moves the content with the pointer; for
            // example, dragging left by 10 raises itemLocation by 10.
            int difference = p.x - lastPress.x;
            if (difference < 0) {
                itemLocation -= difference;
                renderTicker();
                paintMe();
            } else if (difference > 0) {
                itemLocation -= difference;
                renderTicker();
                paintMe();
            }
        }
        lastPress = p;
    }

    final synchronized void fireMouseClicked(Point p) {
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
        // Runs forever. An exception is printed and the loop continues with the next frame.
        while (true) {
            try {
                // The advance, render and paint happen as one step under the component lock. The
                // sleep that follows is outside the lock, so mouse handlers and item changes can
                // run between frames.
                synchronized (this) {
                    if (lastPress == null) {
                        itemLocation += speed;
                        renderTicker();
                        paintMe();
                    }
                }
                // sleep
                Thread.sleep(delay);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    public void setBounds(int nx, int ny, int nw, int nh) {
        // update the size
        size.width = nw;
        size.height = nh;
        // Taller-than-wide bounds switch to vertical scrolling; square or wider bounds scroll
        // horizontally.
        if (size.width < size.height) {
            horizontal = false;
        } else {
            horizontal = true;
        }
        // throw out the backing image
        bim = null;
        // Discarding the image makes the next render build one at the new size. repaint queues the
        // redraw instead of drawing here.
        repaint();
        // call the superclass setter
        super.setBounds(nx, ny, nw, nh);
    }

    /**
     * replace the array of ticker items (deleting any old ones)
     */
    public synchronized void replaceTickerItems(TickerItem[] newItems) {
        items = newItems;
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
    public synchronized void update(Graphics g) {
        // The buffer is built on demand. If createImage still yields null, for example before the
        // component is displayable, nothing is drawn.
        if (bim == null) {
            renderTicker();
        }
        if (bim == null) {
            return;
        }
        g.drawImage(bim, 0, 0, null);
    }

    public synchronized void paint(Graphics g) {
        update(g);
    }

    /**
     * paint the component now (in-thread)
     */
    private void paintMe() {
        // Draws synchronously on the scrolling thread through getGraphics, disposing the context
        // even if painting throws. When there is no Graphics yet, nothing is drawn.
        Graphics g = getGraphics();
        if (g != null) {
            try {
                paint(g);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * get the item at the mouse point specified
     */
    private synchronized TickerItem getItemAt(Point p) {
        // Walks from currentItem without wrapping, using sizes from the last render. An offset of
        // 30 and a first size of 100 put points below 70 on currentItem. It returns null past the
        // last item or the visible length.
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
    protected synchronized void renderTicker() {
        int bimLoc = 0;
        if (bim == null) {
            bim = createImage(size.width, size.height);
            if (bim == null) {
                return;
            }
            bg = bim.getGraphics();
        }
        // Clears to black each frame; with no items, the cleared buffer is all that shows.
        bg.setColor(Color.black);
        bg.fillRect(0, 0, size.width, size.height);

        if (items.length <= 0) {
            return;
        }

        // Folds a negative offset left by dragging onto earlier items, with wraparound. An offset
        // of -30 and a previous size of 100 give offset 70 on that item.
        while (itemLocation < 0) {
            currentItem--;
            if (currentItem < 0) {
                currentItem = items.length - 1;
            }
            itemLocation += itemSizes[currentItem];
        }

        if (horizontal) {
            int currentX = -itemLocation;
            int itemNum = currentItem;
            int idle = 0;

            // Items repeat cyclically until the visible length is filled. Each render returns the
            // item's length, which replaces its stored size.
            while (currentX < size.width) {
                itemSizes[itemNum] = items[itemNum].render(bg, currentX, 0, true, size.height);
                currentX += itemSizes[itemNum];

                // Once the current item has scrolled fully off, the next becomes current at offset
                // 0 and pause is set. For example, width 100 at offset 101 gives -1 here.
                if (itemNum == currentItem && currentX < 0) {
                    currentItem++;
                    if (currentItem >= items.length) {
                        currentItem = 0;
                    }
                    pause = true;
                    itemLocation = 0;
                }

                bg.setColor(Color.gray);
                bg.drawLine(currentX, 0, currentX, size.height);

                // Zero-length items do not advance the position, so after as many consecutive ones
                // as there are items the loop stops instead of running forever.
                if (itemSizes[itemNum] > 0) {
                    idle = 0;
                } else if (++idle >= items.length) {
                    break;
                }

                itemNum++;
                if (itemNum >= items.length) {
                    itemNum = 0;
                }
            }
        } else {
            int currentY = -itemLocation;
            int itemNum = currentItem;
            int idle = 0;

            while (currentY < size.height) {
                itemSizes[itemNum] = items[itemNum].render(bg, 0, currentY, false, size.width);
                currentY += itemSizes[itemNum];

                if (itemNum == currentItem && currentY < 0) {
                    currentItem++;
                    if (currentItem >= items.length) {
                        currentItem = 0;
                    }
                    pause = true;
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
                if (itemNum >= items.length) {
                    itemNum = 0;
                }
            }
        }
    }
}
