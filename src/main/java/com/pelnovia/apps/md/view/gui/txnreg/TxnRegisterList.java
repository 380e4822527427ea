/*
 * Shows a register's transactions as a vertically scrolling window of fixed-height blocks,
 * starting at model index firstIdx, with a scrollbar on the right. The scrollbar listener, key and
 * mouse handlers and the model listener all change firstIdx, and most then call positionChanged,
 * which clamps it, resyncs the scrollbar, asks the register to reposition its editors and
 * repaints. The inner Renderer paints the rows through the register type and counts how many fit,
 * making room for an open editor, while getEditorBounds and placeEditor place that editor in the
 * same row coordinates. Mouse and key events become selection, range-selection, editing and
 * context-menu calls on the owning register. goneAway detaches the model listener when the list is
 * discarded.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.RegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** 
 * The core component of a TxnRegister. This handles the mouse and keyboard events
 * of the register and displays the list of transactions.
 */
public class TxnRegisterList extends JPanel implements MDScrollable {
  
  /**
   * Translucent white at alpha 0.3, painted over the whole list while a transaction is being
   * edited so the other rows look dimmed.
   */
  private static final Color dimmedRegisterOverlay = new Color(1, 1, 1, .3f);
  
  private JScrollBar scrollbar;
  private TxnRegister reg;
  private Renderer txnList;

  /**
   * Model index of the transaction in the top row; scroll paths change this and most then call
   * positionChanged to clamp it and sync the scrollbar.
   */
  private int firstIdx = 0;
  private RegTxnListModel listModel;
  /**
   * Last pointer position over the renderer; with showTxnInfo it picks which row gets the info
   * rendering.
   */
  private Point lastMousePoint = null;
  /**
   * True while Alt is held; paintComponent then draws the info rendering for the row under
   * lastMousePoint.
   */
  private boolean showTxnInfo = false;
  
  /**
   * Kept in a field so setNewModel and goneAway remove the same instance that was added.
   */
  private ListDataListener listDataListener;  
  
  public boolean debug = false;

  /**
   * Outer instance for the inner classes, so they can request and test focus on the list panel
   * rather than on the renderer.
   */
  private TxnRegisterList thisList;
  
  TxnRegisterList(TxnRegister register, RegTxnListModel model)
  {
    // No layout manager; doLayout sets the bounds of the renderer and scrollbar itself.
    super(null);
    reg = register;
    // Value, extent and maximum all start at zero; positionChanged later sets them from the model
    // size.
    scrollbar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
    txnList = new Renderer();
    listModel = model;
    setOpaque(true);
    setBackground(Color.white);
    thisList = this;
    
    add(txnList, GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth());
    add(scrollbar, GridC.getc(1, 0).wxy(0.0f, 1.0f).fillboth());
    
    scrollbar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent evt) {
	// Scrollbar moves set firstIdx directly without positionChanged; editors are repositioned
	// before the repaint so they move with their rows.
	firstIdx = evt.getValue();
	reg.positionEditors();
        txnList.repaint();
      }
    });
    
    // One listener object takes mouse, motion, focus and key events for both the panel and the
    // renderer.
    RegMouseListener evtListener = new RegMouseListener();
    
    txnList.addMouseListener(evtListener);
    txnList.addMouseMotionListener(evtListener);
    txnList.addFocusListener(evtListener);
    addFocusListener(evtListener);
    txnList.addKeyListener(evtListener);
    addKeyListener(evtListener);
    MDScrollUtil.addScrolling(this);
    setRequestFocusEnabled(true);
    
    // Every kind of model change only reclamps the current position; none of them jumps to the
    // end.
    listDataListener = new ListDataListener() {
      public void contentsChanged(ListDataEvent evt) {
	positionChanged(false);
      }
      public void intervalAdded(ListDataEvent evt) {
	positionChanged(false);
      }
      public void intervalRemoved(ListDataEvent evt) { 
	positionChanged(false);
      }
    };
    
    // Attaches the model listener through the same path used for later model swaps.
    setNewModel(listModel);
  }

  public void doLayout()
  {
    Dimension d = getSize();
    Dimension scrollSz = scrollbar.getPreferredSize();
    // The scrollbar gets its preferred width at the right edge and the renderer the rest; the
    // renderer's setBounds override recounts the visible rows.
    scrollbar.setBounds(d.width-scrollSz.width, 0, scrollSz.width, d.height);
    txnList.setBounds(0, 0, d.width-scrollSz.width, d.height);
    reg.positionEditors();
  }

  public void scrollBlocks(int numBlocks)
  {
    // One block is one screenful: with 20 visible rows, scrollBlocks(-1) lowers firstIdx by 20,
    // and positionChanged then clamps it at 0 or at the end.
    firstIdx += numBlocks * txnList.getNumVisibleRows();
    positionChanged(false);
  }

  public void scrollUnits(int numUnits)
  {
    firstIdx += numUnits;
    positionChanged(false);
  }

  public java.awt.Component getComponent()
  {
    return txnList;
  }
  
  public JScrollBar getScrollBar()
  {
    return scrollbar;
  }
  
  public boolean isAtBottom() 
  {
    // True once the last model row is inside the window, e.g. firstIdx 90 with 10 visible rows and
    // 100 items.
    return ((firstIdx + txnList.getNumVisibleRows()) >= listModel.getSize());
  }
  
  public boolean isAtTop() {
    return (firstIdx <= 0);
  }
  
  public int getFirstVisibleIndex() 
  {
    return firstIdx;
  }
  
  public void setNewModel(RegTxnListModel newModel)
  {
    // Moves the data listener from the old model to the new one; a null model is accepted, and
    // positionChanged, paintComponent and the key handlers check for it.
    if (listModel != null)
      listModel.removeListDataListener(listDataListener);
    listModel = newModel;
    if (newModel != null)
      newModel.addListDataListener(listDataListener);
  }
  
    

  void positionChanged(boolean scrollToEnd) {
    if (listModel==null) return;
    
    // The upper bound is size minus visible rows plus 1: with 100 items and 20 rows firstIdx is at
    // most 81, so item 99 sits one row above the bottom and the last row stays free.
    if (scrollToEnd) 
      firstIdx = listModel.getSize() - txnList.getNumVisibleRows() + 1; // +1 for editing row
    else 
      firstIdx = Math.min(firstIdx, listModel.getSize() - txnList.getNumVisibleRows() + 1);
    
    // When the list is shorter than the window the bound above is negative, so this pins the view
    // to the top.
    if (firstIdx < 0) firstIdx = 0;
    // The extent is the visible row count, capped at the model size, over a range of 0 to the
    // model size.
    scrollbar.setValues(firstIdx, Math.min(listModel.getSize(), txnList.getNumVisibleRows()), 0, listModel.getSize());
    
    reg.positionEditors();

    txnList.repaint();
  }
  
  /**
   * Fills rect with the editor's place in renderer coordinates and returns whether it is on
   * screen; off-screen cases park rect at y = -300 with full width and editor height.
   */
  public boolean getEditorBounds(AbstractTxn txn, RegTxnEditor editor, Rectangle rect)
  {
    if (txn==null || editor==null) 
      return false;
    
    int givenTxnIndex = listModel==null ? -1 : listModel.getTxnIndex(txn);
    if (givenTxnIndex < 0)
      return false;
    if (givenTxnIndex < firstIdx) {
      rect.x = 0;
      rect.y = -300;
      rect.width = txnList.getWidth();
      rect.height = editor.getEditorHeight();
      return false;
    }
    
    // Each transaction takes rowHeight times rowsPerTxn pixels: 18-pixel rows with 2 rows per
    // transaction give 36, so the third visible transaction's editor starts at y = 72.
    int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
    givenTxnIndex -= firstIdx;
    int editorY = (givenTxnIndex * rowHeight);

    // Checked against the panel height, so an editor starting exactly at the bottom edge still
    // counts as visible.
    if (editorY <= getHeight()) {
      rect.x = 0;
      rect.y = editorY;
      rect.width = txnList.getWidth();
      rect.height = editor.getEditorHeight();
      return true;
    } else {
      rect.x = 0;
      rect.y = -300;
      rect.width = txnList.getWidth();
      rect.height = editor.getEditorHeight();
      return false;
    }
  }
  
  public boolean placeEditor(RegTxnEditor editor, AbstractTxn txn)
  {
    Rectangle editR = new Rectangle(0,0,0,0);
    // After adding or hiding the editor, the rows are recounted, because an open editor can use
    // more rows than a plain transaction.
    boolean shouldBeVisible = getEditorBounds(txn, editor, editR);
    if (!shouldBeVisible) {
      // removeAll clears every child of the renderer, not only this editor.
      txnList.removeAll();
    }
    else {
      if (!txnList.isAncestorOf(editor))
	txnList.add(editor);
      editor.setBounds(editR);
    }
    txnList.calcNumVisibleRows();
    txnList.validate();
    return shouldBeVisible;
  }
  
  /**
   * Walks down one transaction height at a time from firstIdx until passing p.y: with 36-pixel
   * blocks y = 50 takes two steps and gives firstIdx+1, y = 0 gives null, and points below the
   * last row give the last transaction.
   */
  public AbstractTxn getTxnAtPoint(Point p)
  {
    if (p==null || firstIdx<0) return null;
    AbstractTxn clickedTxn = null;
    int y = p.y;
    int txnIdx = firstIdx;
    int cury = 0;
    int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
    while (cury < y && txnIdx<listModel.getSize()) {
      clickedTxn = (AbstractTxn) listModel.getElementAt(txnIdx++);
      if (clickedTxn==null) 
	break;
      cury += rowHeight;
    }
    return clickedTxn;
  }

  /**
   * Selects the first new transaction at or after afterIdx (negative counts as 0) and scrolls to
   * it; returns false if the register refuses it, and clears the selection when none is found.
   */
  public synchronized boolean selectNextNewTxn(int afterIdx)
  {
    for(int i=Math.max(0, afterIdx); i<listModel.getSize(); i++) {
      AbstractTxn txn = listModel.getTxnAt(i);
      if (txn.isNew()) {
	if (reg.setSelectedTransaction(txn, true)) {
          ensureIndexIsVisible(i);
	  return true;
	}
	else {
	  return false;
	}
      }
    }
    reg.setSelectedTransaction(null);
    return false;
  }
 
  /**
   * This will scroll the list so that the given txn index is visible.
   * @param idx index of the txn in the list model
   */
  public synchronized void ensureIndexIsVisible(int idx)
  {
    ensureIndexIsVisible(idx, false);
  }
  /**
   * Rows count as visible only up to firstIdx plus visible rows minus 2, leaving one row of margin
   * at the bottom; past that the window shifts so idx becomes the bottom row (one row lower when
   * forEditing).
   */
  private synchronized void ensureIndexIsVisible(int idx, boolean forEditing)
  {
    if (idx < 0) return;
    if(idx < firstIdx) {
      firstIdx = idx;
      positionChanged(false);
    }
    else if (idx > firstIdx + txnList.getNumVisibleRows() -2) {
      if (forEditing) idx++;
      // E.g. 20 visible rows and idx 50 give firstIdx 31; the min keeps firstIdx inside the list.
      firstIdx = Math.max(0, Math.min(listModel.getSize()-1, idx - txnList.getNumVisibleRows() + 1));
      positionChanged(false);
    }

  }

  public synchronized void scrollToBottom()
  {
    positionChanged(true);
  }

  public synchronized void scrollToTop() 
  {
    firstIdx = 0;
    positionChanged(false);
  }

  /**
   * Restores a saved position given as "top", "bottom" or a first index; position must not be
   * null, a number is used only if it is in range and the register type allows restoring, and text
   * that is not a number is ignored.
   */
  public void setPosition(String position)
  {
    if (position.equals("top")) 
      scrollToTop();
    else if (position.equals("bottom")) 
      scrollToBottom();
    else {
      try {
	int first = Integer.parseInt(position);
	if (first>=0 && first <listModel.getSize() && reg.registerType.restoreScrollPosition()) {
	  firstIdx = first;
	  positionChanged(false);
	}
      } catch (Exception e) {
      }
    }
  }

  /**
   * Re-sorts the model, keeping the transaction being edited on screen if it was on screen before
   * the sort.
   */
  public synchronized void sortFieldUpdated()
  {
    AbstractTxn eTxn = reg.getEditingTxn();
    if (eTxn!=null) {
      int idx = listModel.getTxnIndex(eTxn);
      // An editing transaction outside the window before sorting is dropped, so the view does not
      // follow it.
      if (idx < firstIdx || idx > firstIdx + txnList.getNumVisibleRows()) 
	eTxn = null;
    }

    boolean ascending = reg.registerType.getColumnSortAscending(reg.registerInfo.getSortColumn(), reg.registerInfo.getSortAscending());
    if (listModel!=null)
      listModel.sortTransactions(reg.registerInfo.getSortID(), ascending);
      
    if (eTxn != null) {
      // After sorting, firstIdx moves only as far as needed: up to the editing row, or down so it
      // becomes the last visible row.
      int idx = listModel==null ? -1 : listModel.getTxnIndex(eTxn);
      if (idx < firstIdx) 
	firstIdx = idx;
      else if (idx >= firstIdx + txnList.getNumVisibleRows()) 
	firstIdx = Math.max(0, idx - txnList.getNumVisibleRows() + 1);
    }
    
    positionChanged(false);
    repaint();
  }
  
// handle the up-arrow key
  private void keyboardUpPressed()
  {
    if (listModel==null)
      return;
    
    reg.updateFocusIdx(reg.getTxnEditor());
    
    AbstractTxn[] txns = reg.getSelectedTxns();
    // The first selected transaction is the anchor; with no selection the editing transaction is
    // used.
    AbstractTxn selectedTxn = (txns!=null && txns.length>0) ? txns[0] : reg.getEditingTxn(); // get any selected txn.
    // In editing mode the editor moves to the new row instead of the selection.
    boolean editing = (selectedTxn!=null && selectedTxn==reg.getEditingTxn());
    if (selectedTxn!=null) {
      int idx = listModel.getTxnIndex(selectedTxn); // current index of the selected txn
      
      // Index 0 has nothing above it.
      if (idx > 0 && idx-1 < listModel.getSize()) { // not at start of items, and not off bottom of list
	AbstractTxn newTxn = listModel.getTxnAt(idx-1);
	if (!editing) reg.setSelectedTransaction(newTxn);
	reg.lastSelectedTxn = newTxn;
	
	// Scrolls up only as far as needed to show the new row.
	if (firstIdx > idx-1) firstIdx = idx-1; // make visible
	if (editing)  
	  reg.beginEditing(newTxn);

	positionChanged(false);
      }
    }
    
  }
  
  //handle down key
  private void keyboardDownPressed()
  {
    if (listModel==null)
      return;

    reg.updateFocusIdx(reg.getTxnEditor());
    
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = (txns!=null && txns.length>0) ? txns[0] : reg.getEditingTxn(); // get any selected txn.
    boolean editing = ((selectedTxn!=null && selectedTxn==reg.getEditingTxn()));
    
    if (selectedTxn!=null) {
      int idx = listModel.getTxnIndex(selectedTxn); // current index of the selected txn
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

      // Needs a transaction after the current one.
      if (idx >= 0 && idx+1 < listModel.getSize()) {
	AbstractTxn newTxn = listModel.getTxnAt(idx+1);
	if (!editing) reg.setSelectedTransaction(newTxn);
	reg.lastSelectedTxn = newTxn;
	
	// Keeps the new row above the last visible row: with 20 rows, firstIdx 0 and idx 18, firstIdx
	// rises to 1 because 0+20-2 <= 18, then stops since 1+18 = 19 > 18.
	while (firstIdx+txnList.getNumVisibleRows()-2 <= idx) 
	  firstIdx++;

	if (editing) {
	  reg.beginEditing(newTxn);
	  // If focus was in a child of this list, it is restored after beginEditing on the event
	  // thread, to the first component in the old owner's traversal order.
	  if (fc!=null && this!=fc && isAncestorOf(fc))
	    SwingUtilities.invokeLater(new FocusRunner(fc));
	}
	positionChanged(false);
      }
    }
  }
  
  /**
   * Shift+Up grows or shrinks the range anchored at lastSelectedTxn: if the row above is already
   * selected the current end is deselected, otherwise the row above is added, and either way the
   * end moves up.
   */
  public void handleShiftUpAction() 
  {
    if (listModel==null)
      return;
    
    if (reg.lastSelectedTxn==null) return; // this shouldn't happen
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
    if (lastIdx<=0) return;// nothing more selected
    
    AbstractTxn txn = listModel.getTxnAt(lastIdx-1);
    if (txn!=null) {
      if (reg.selectedTxns.containsKey(txn))
	reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      else
	reg.addToSelectedTransactions(txn);
      
      ensureIndexIsVisible(lastIdx-1);
      reg.lastSelectedTxn = txn;
      repaint();
    }
  }
  
  /**
   * Shift+Down works like handleShiftUpAction, one row downward.
   */
  public void handleShiftDownAction() 
  {
    if (listModel==null)
      return;
    
    if (reg.lastSelectedTxn==null) return; // this shouldn't happen
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
    if (lastIdx < 0 || lastIdx+1 >= listModel.getSize()) return; // last is last, nothing more to select
    
    AbstractTxn txn = listModel.getTxnAt(lastIdx+1);
    if (txn!=null) {
      if (reg.selectedTxns.containsKey(txn))
	reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      else
	reg.addToSelectedTransactions(txn);
      
      reg.lastSelectedTxn = txn;
      ensureIndexIsVisible(lastIdx+1);
      repaint();
    }
  }
  
  public void handleUpAction(java.awt.event.ActionEvent evt)
  {
    if (listModel==null)
      return;
    
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = (txns!=null && txns.length>0) ? txns[0] : reg.getEditingTxn(); // get any selected txn.
    int txnIdx = (selectedTxn==null) ? -1 : listModel.getTxnIndex(selectedTxn);
    
    // Plain Up moves the selection when a selected or edited transaction is in this list; with the
    // accelerator modifier, or nothing to move, it scrolls one row instead.
    if (txnIdx>=0 && (evt.getModifiers()&PelnoviaGUI.ACCELERATOR_MASK)==0) 
      keyboardUpPressed();
    else {
      scrollUnits(-1);
    }
  }
  
  public void handleDownAction(java.awt.event.ActionEvent evt)
  {
    if (listModel==null)
      return;
    
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = (txns!=null && txns.length>0) ? txns[0] : reg.getEditingTxn(); // get any selected txn.
    int txnIdx = (selectedTxn==null) ? -1 : listModel.getTxnIndex(selectedTxn);
    
    // Same choice as handleUpAction, moving or scrolling down.
    if (txnIdx>=0 && (evt.getModifiers()&PelnoviaGUI.ACCELERATOR_MASK)==0) 
      keyboardDownPressed();
    else {
      scrollUnits(1);
    }
  }
  
  /// this listens for all the mouse and keyboard events
  private class RegMouseListener implements MouseListener, KeyListener, FocusListener, MouseMotionListener
  {
    /**
     * Holding Alt turns on the info rendering; any key release turns it off.
     */
    public synchronized void keyPressed(KeyEvent evt) {
      switch (evt.getKeyCode()) {
	case KeyEvent.VK_ALT: 
	  showTxnInfo = true;
	  txnList.repaint();
	  break;
      }
    }
    public synchronized void keyReleased(KeyEvent evt) {
      if (showTxnInfo) {
	showTxnInfo = false;
	txnList.repaint();
      }
    }
    public void keyTyped(KeyEvent evt) {
    }
    
    public void focusGained(FocusEvent evt) {
      txnList.repaint();
    }
    
    public void focusLost(FocusEvent evt) {
      txnList.repaint();
    }
    
    public void mouseMoved(MouseEvent evt) {
      lastMousePoint = evt.getPoint();
      // Moving the pointer turns the info rendering on or off to match the Alt state and repaints
      // only when it changes or stays on.
      if (evt.isAltDown()) {
	showTxnInfo = true;
	txnList.repaint();
      }
      else if (showTxnInfo) {
	showTxnInfo = false;
	txnList.repaint();
      }
    }

    public void mouseDragged(MouseEvent evt) {
      lastMousePoint = evt.getPoint();
      // Repaints on drag only while the info rendering is on, since it follows the pointer.
      if (showTxnInfo)  
	txnList.repaint();
    }
    
    public void mousePressed(MouseEvent evt) {
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Pulls keyboard focus to the list unless it is already on the register or inside the
      // renderer, such as in an editor field.
      if (fc==null || (reg!=fc && !txnList.isAncestorOf(fc))) {
	thisList.requestFocus();
      }
      
      AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
      if (clickedTxn==null) 
	return;
      if (reg.getEditingTxn()==clickedTxn) // click on editing txn does nothing
        return;
      
      boolean controlClick = (evt.getModifiers()&PelnoviaGUI.ACCELERATOR_MASK)!=0;
      boolean popup = evt.isPopupTrigger();
      // Off the Mac, middle and right button presses also count as popup triggers.
      popup = popup || (!PelnoviaGUI.isMac && (((evt.getModifiers() & MouseEvent.BUTTON2_MASK) != 0)
	  || ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)));
      if (popup) {
	// With nothing selected the clicked row is selected first; a click outside the selection
	// replaces it; the menu shows only if the register accepts that change.
	if (reg.selectedTxns.size()<=0) {
	  if (reg.addToSelectedTransactions(clickedTxn))
	    reg.showContextMenu(evt.getComponent(), evt.getPoint());
	} // click when none selected
	else if (reg.selectedTxns.containsKey(clickedTxn)) 
	  reg.showContextMenu(evt.getComponent(), evt.getPoint());
	else if(reg.setSelectedTransaction(clickedTxn))
	  reg.showContextMenu(evt.getComponent(), evt.getPoint());
      } 
      else if (controlClick) {
	// Accelerator-click toggles one row in or out of the selection.
	if (reg.selectedTxns.containsKey(clickedTxn)) 
	  reg.removeFromSelectedTransactions(clickedTxn);
	else 
	  reg.addToSelectedTransactions(clickedTxn);
      } 
      else if (evt.isShiftDown()) {
	if (reg.lastSelectedTxn == null) { // nothing to do
	} 
	else {
	  int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
	  if (lastIdx >= 0) { // last idx is in this account
	    int idx = listModel.getTxnIndex(clickedTxn);
	    if (idx < 0) // clicked idx not in this account (?)
	      return;
	    
	    // After the swap idx holds the smaller index and every row between the two, inclusive, is
	    // added: last 7 and clicked 3 add rows 3 to 7.
	    if (lastIdx <= idx) {
	      int tmp = lastIdx;
	      lastIdx = idx;
	      idx = tmp;
	    }
	    while (idx <= lastIdx) {
	      reg.addToSelectedTransactions((AbstractTxn)listModel.getElementAt(idx++));
	    }
	  }
	}
      } else if (evt.getClickCount() >= 2) {
	// Double-click edits when the register is editable, storing the click point in the register
	// first; otherwise a "doubleclick" action event is fired from the register.
	if (reg.isEditable()) {
	  reg.focusPnt = evt.getPoint();
	  reg.beginEditing(clickedTxn);
	}
        else {
          ActionEvent aevt = new ActionEvent(reg, ActionEvent.ACTION_PERFORMED, "doubleclick", evt.getModifiers());
          reg.fireActionEvent(aevt);
        }
      } else {
	// A plain click first saves pending edits if they differ from the clicked transaction; if that
	// fails the click is dropped, otherwise edits are cancelled and the register handles the
	// click.
	if (!reg.saveEditsIfDifferentFrom(clickedTxn)) {
          return;
        }
	reg.cancelEdits();
	reg.mouseClickedOnTxn(clickedTxn);
      } 
      // Each click that reaches here becomes the anchor for later shift actions.
      reg.lastSelectedTxn = clickedTxn;
      repaint();
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseExited(MouseEvent e) {
    }
    public void mouseClicked(MouseEvent evt) {
    }
    public void mouseReleased(MouseEvent evt) {
    }
  }
  
  // the renderer that displays all the stuff
  private class Renderer extends JComponent
  {
    /**
     * Copy of the renderer's bounds kept by setBounds; painting and row counting use its height.
     */
    private Rectangle bounds;
    private Rectangle renderRect;
    
    private int numVisibleRows = 0;
    
    Renderer() 
    {
      // Placeholder size until the first setBounds call.
      bounds = new Rectangle(0, 0, 18, 500);
      renderRect = new Rectangle(0,0,0,0);
      setFocusable(true);
      calcNumVisibleRows();
    }
    
    public void setBounds(int x, int y, int w, int h)
    {
      super.setBounds(x,y,w,h);
      bounds.x = x;
      bounds.y = y;
      bounds.width = w;
      bounds.height = h;
      calcNumVisibleRows();
      if (numVisibleRows > 1) {
	// Paging moves one row less than a screenful, so one row stays in view; then the position is
	// reclamped and editors repositioned.
	scrollbar.setBlockIncrement(numVisibleRows-1);
      }
      positionChanged(false);
      reg.positionEditors();
    }
    
    /**
     * E.g. 500 pixels over 36-pixel transactions gives 13 rows; with a visible editor using 3 rows
     * this becomes 13 - 3 + 1 = 11, the edited transaction itself counting as one row.
     */
    public void calcNumVisibleRows() 
    {
      int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
      if (listModel==null) { numVisibleRows=0; return; }
      int rows = bounds.height / rowHeight;
      if (getEditorBounds(reg.getEditingTxn(), reg.getTxnEditor(), new Rectangle(0,0,0,0))) {
	rows -= reg.getTxnEditor().getNumRowsUsed();
	rows += 1;
      }
      numVisibleRows = rows;
    }

    public int getNumVisibleRows()
    {
      return numVisibleRows;
    }
    
    
    /**
     * Clears the background, then draws one block per transaction from firstIdx until the model
     * ends or the bottom edge is passed, clipping each to its block.
     */
    public void paintComponent(Graphics graphics)
    {
      Graphics2D g = (Graphics2D)graphics;
      
      // One wrapper is reused for every row; getTxnAt(i, txnw) fills it in.
      TxnWrapper txnw = new TxnWrapper();
      if (reg.customDecorator!=null) 
	txnw.decorator = reg.customDecorator;
      txnw.decorator.initialize(reg.mdGUI);
      txnw.isFocused = thisList.hasFocus();
      g.setColor(getBackground());
      
      g.fillRect(0, 0, bounds.width, bounds.height);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
      renderRect.x = 0; renderRect.y = 0; renderRect.width = bounds.width;
      renderRect.height = reg.registerInfo.rowHeight * reg.getRowsPerTxn();

      if (listModel==null) return;
      
      // The info row and its balance are captured in the loop and drawn last, so they appear above
      // the dim overlay.
      AbstractTxn infoTxn = (showTxnInfo) ? getTxnAtPoint(lastMousePoint) : null;
      long infoBalance = 0;
      Rectangle infoRect = null;
      
      int numItems = listModel.getSize();
      
      for(int i = firstIdx; (i < numItems) && (renderRect.y < bounds.height) ; i++) {
	listModel.getTxnAt(i, txnw);
	if (txnw.txn == null) continue; // internal error ?
	if (infoTxn!=null && infoTxn==txnw.txn) { 
	  infoRect = new Rectangle(renderRect); 
	  infoBalance = txnw.balance;
	}
	boolean selected = reg.selectedTxns.containsKey(txnw.txn);
	
	Shape oldClip = g.getClip();
        g.clipRect(renderRect.x, renderRect.y, renderRect.width, renderRect.height);
        txnw.row = i;
        // The transaction being edited is not drawn as selected.
        txnw.isSelected = selected && reg.getEditingTxn()!=txnw.txn;
	
	reg.registerType.renderTxn(g, reg.registerInfo, renderRect, txnw, false, false);
	renderRect.y += renderRect.height;
        g.setClip(oldClip);
      }
      
      // While any transaction is edited, every painted row is dimmed.
      if (reg.getEditingTxn()!=null) {
	Paint paint = g.getPaint();
	g.setPaint(dimmedRegisterOverlay);
	g.fillRect(0,0,bounds.width,bounds.height);
	g.setPaint(paint);
      }
      
      if (infoRect!=null) {
	txnw.balance = infoBalance;
	txnw.txn = infoTxn;
	// The info rendering is drawn undimmed over everything, with the last argument set to true.
	reg.registerType.renderTxn(g, reg.registerInfo, infoRect, txnw, false, true);
      }
    }


  }

  /**
   * Deferred focus request for invokeLater; the constructor used picks the target: the first
   * traversable child, the child at an index, or the child at a point.
   */
  private class FocusRunner implements Runnable
  {
    Component comp;
    int focusIdx;
    Point focusPnt;
    FocusRunner(Component comp) {
      this.comp = comp;
      focusIdx = -1;
      focusPnt = null;
    }
    FocusRunner(Component comp, int focusIdx) {
      this.comp = comp;
      this.focusIdx = focusIdx;
      focusPnt = null;
    }
    FocusRunner(Component comp, Point focusPnt) {
      this.comp = comp;
      this.focusIdx = -1;
      this.focusPnt = focusPnt;
    }

    public void run() {
      if (comp instanceof JComponent) {
	JComponent jcomp = (JComponent)comp;
	// At or above this version value the target is chosen inside the component; below it, the
	// component itself takes focus.
	if (PelnoviaGUI.javaVersion >= 100400000) {
	  if (focusIdx==-1 && focusPnt==null) {
	    Component firstComponent = jcomp.getFocusTraversalPolicy().getFirstComponent(jcomp);
	    if (firstComponent!=null) firstComponent.requestFocusInWindow();
	  }
	  else if (focusIdx!=-1 && focusPnt==null) {
	    Component focusedComponent = jcomp.getComponent(focusIdx);
	    if (focusedComponent!=null) focusedComponent.requestFocusInWindow();
	  }
	  else if (focusIdx==-1 && focusPnt!=null) {
	    // The point's y is shifted by the component's own y before finding the child under it.
	    Component c = jcomp.getComponentAt(focusPnt.x, focusPnt.y-jcomp.getY());
	    if (c!=null && c.isFocusTraversable() && c!=jcomp) {
	      c.requestFocus();
	    }
	  }
	}
	else {
	  ((JComponent) comp).requestFocusInWindow();
	}
      }
      else {
	comp.requestFocus();
      }
    }
  }
  
  public void ensureTxnIsVisible(AbstractTxn txn)
  {
    // A transaction not in the model gives -1, which ensureIndexIsVisible ignores.
    if (listModel!=null) {
      int idx = listModel.getTxnIndex(txn);
      ensureIndexIsVisible(idx);
    }
  }
  
  /**
   * Returns null for a null transaction, no model, a transaction not in the model, or the last
   * transaction.
   */
  public AbstractTxn getNextTxnAfter(AbstractTxn txn)
  {
    int index = -1;
    if (txn==null) return null;
    if (listModel==null) return null;
    
    index = listModel.getTxnIndex(txn);
    if (index<0) return null;
    
    index++;
    if (index>=listModel.getSize()) return null;
    return listModel.getTxnAt(index);
  }

  public int getTxnIndex(AbstractTxn txn) 
  {
    return listModel==null ? -1 : listModel.getTxnIndex(txn);
  }
  
  /**
   * Detaches from the model so it no longer calls back into this list.
   */
  void goneAway()
  {
    if (listModel!=null) 
      listModel.removeListDataListener(listDataListener);
  }
  
}
